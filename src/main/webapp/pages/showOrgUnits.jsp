<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,com.valdador.pwfl.administration.structure.OrganizationalUnit" %>
<%-- Organizational units after a change: message and the list (by symbol). --%>
<html><body>
<p class="${messageType}">${message}</p>
<p id="total">${maxPageSize}</p>
<table id="orgUnits">
<% List<OrganizationalUnit> units = (List<OrganizationalUnit>) request.getAttribute("alOrgUnits");
   if (units != null) for (OrganizationalUnit u : units) { %>
<tr><td><%= u.getId() %></td><td><%= u.getSymbol() %></td><td><%= u.getName() %></td></tr>
<% } %>
</table>
</body></html>
