<%@ page contentType="text/html;charset=UTF-8" %>
<%-- The session has ended (no logged user): the plainest page telling so. --%>
<html><body><p id="disconnect">Session expired - please log in again.</p></body></html>
