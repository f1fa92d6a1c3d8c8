<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Second sign-in step of a user with no MFA method yet (MFAController): the method is to be set up first. --%>
<html><body><p id="mfa" data-configured="false">MFA</p></body></html>
