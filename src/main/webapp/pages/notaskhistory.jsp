<%@ page contentType="text/html;charset=UTF-8" %>
<%-- The activity history could not be shown (ShowDetailHistoryAction): the message set by the handler. --%>
<html><body><p class="error" id="message">${message}</p></body></html>
