<%@ page contentType="text/html;charset=UTF-8" %>
<%-- An error to show the user (e.g. no right to a process history): the message set by the handler. --%>
<html><body><p class="error" id="message">${message}</p></body></html>
