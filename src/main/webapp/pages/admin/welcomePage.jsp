<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Welcome page of the system (WelcomePage.do) (Router view; the handler puts nothing in the model): the page's frame with the logged user. --%>
<html><head><title>PlusWorkflow</title></head>
<body><h1 id="page">PlusWorkflow</h1><p id="user">${sessionScope.username}</p></body></html>
