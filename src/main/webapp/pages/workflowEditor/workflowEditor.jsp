<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Workflow editor (WorkflowEditor.do) (Router view; the handler puts nothing in the model): the page's frame with the logged user. --%>
<html><head><title>Workflow editor</title></head>
<body><h1 id="page">Workflow editor</h1><p id="user">${sessionScope.username}</p></body></html>
