<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,com.talrarex.database.LinkIndexTable" %>
<%-- Indexes of a document set after a change. --%>
<html><body>
<p class="${messageType}">${message}</p>
<table id="indecies">
<% List<LinkIndexTable> indecies = (List<LinkIndexTable>) request.getAttribute("alIndecies");
   if (indecies != null) for (LinkIndexTable i : indecies) { %>
<tr><td><%= i.getId() %></td><td><%= i.getIndexName() %></td><td><%= i.getIndexDescription() %></td><td><%= i.getIndexType() %></td><td><%= i.getIndexValues() %></td></tr>
<% } %>
</table>
</body></html>
