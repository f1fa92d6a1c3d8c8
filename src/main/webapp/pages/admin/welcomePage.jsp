<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Welcome page of the system (WelcomePage.do) (Router view; the handler puts nothing in the model): the page's frame. --%>
<html><head><title>PlusWorkflow</title></head>
<body><h1 id="page">PlusWorkflow</h1></body></html>
