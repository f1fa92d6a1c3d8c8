<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,com.talrarex.database.LinkTable" %>
<%-- Document sets (links) after a change. --%>
<html><body>
<table id="links">
<% List<LinkTable> links = (List<LinkTable>) request.getAttribute("alLinks");
   if (links != null) for (LinkTable l : links) { %>
<tr><td><%= l.getId() %></td><td><%= l.getLinkName() %></td><td><%= l.getLinkDescription() %></td></tr>
<% } %>
</table>
</body></html>
