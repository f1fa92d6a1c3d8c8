<%@ page contentType="text/html;charset=UTF-8" import="java.util.Collection,com.valdador.pwfl.administration.structure.Position,com.valdador.pwfl.administration.structure.Role" %>
<%-- A position's roles after a role was added to it. --%>
<html><body>
<% Position position = (Position) request.getAttribute("position"); %>
<p id="position"><%= position != null ? position.getSymbol() + " - " + position.getName() : "" %></p>
<ul id="roles">
<% Collection<Role> roles = (Collection<Role>) request.getAttribute("alRoles");
   if (roles != null) for (Role r : roles) { %><li><%= r.getId() %>: <%= r.getProcessDefId() %> / <%= r.getRoleId() %></li><% } %>
</ul>
</body></html>
