<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Second sign-in step of a user with an MFA method (MFAController): the code of that method is asked for. --%>
<html><body><p id="mfa" data-configured="true">${mfaMethod}</p></body></html>
