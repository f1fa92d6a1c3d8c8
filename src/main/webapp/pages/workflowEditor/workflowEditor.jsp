<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Workflow editor (WorkflowEditor.do) (Router view; the handler puts nothing in the model): the page's frame. --%>
<html><head><title>Workflow editor</title></head>
<body><h1 id="page">Workflow editor</h1></body></html>
