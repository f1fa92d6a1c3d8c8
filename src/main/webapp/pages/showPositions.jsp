<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,com.talrarex.util.PositionInfo" %>
<%-- Positions after a change: message, the page of positions and the total. --%>
<html><body>
<p class="${messageType}">${message}</p>
<p id="total">${maxPageSize}</p>
<table id="positions">
<% List<PositionInfo> positions = (List<PositionInfo>) request.getAttribute("alPositions");
   if (positions != null) for (PositionInfo p : positions) { %>
<tr><td><%= p.getId() %></td><td><%= p.getSymbol() %></td><td><%= p.getName() %></td><td><%= p.getHigherPosition() %></td><td><%= p.getOrganizationalUnit() %></td><td><%= p.getUserName() %></td></tr>
<% } %>
</table>
</body></html>
