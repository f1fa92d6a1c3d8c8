<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,com.talrarex.database.ReportsTable" %>
<%-- Reports of one type (ShowReportsAction, "type" private or public): id, name, description, owner. --%>
<html><body>
<h1 id="type">${type}</h1>
<table id="reports">
<% List<ReportsTable> reports = (List<ReportsTable>) request.getAttribute("alReports");
   if (reports != null) for (ReportsTable r : reports) { %>
<tr><td><%= r.getId() %></td><td><%= r.getReportName() %></td><td><%= r.getReportDescr() %></td><td><%= r.getUserName() %></td><td><%= r.getReportType() %></td></tr>
<% } %>
</table>
</body></html>
