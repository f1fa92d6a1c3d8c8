<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Application form creator (ApplicationFormCreator.do) (Router view; the handler puts nothing in the model): the page's frame. --%>
<html><head><title>Application form creator</title></head>
<body><h1 id="page">Application form creator</h1></body></html>
