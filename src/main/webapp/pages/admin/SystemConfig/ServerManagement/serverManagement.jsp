<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Server management (ServerManagement.do) (Router view; the handler puts nothing in the model): the page's frame. --%>
<html><head><title>Server management</title></head>
<body><h1 id="page">Server management</h1></body></html>
