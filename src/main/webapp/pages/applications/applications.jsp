<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Applications (Applications.do) (Router view; the handler puts nothing in the model): the page's frame. --%>
<html><head><title>Applications</title></head>
<body><h1 id="page">Applications</h1></body></html>
