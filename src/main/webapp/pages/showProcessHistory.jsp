<%@ page contentType="text/html;charset=UTF-8" import="com.talrarex.util.HistoryVariable,com.valdador.plugin.framework.web.support.MenuItem,java.util.List" %>
<%-- History of a process (ShowProcessHistoryAction): its activities (kept in the session as
     "activitiesHistory"), the menu of the history page and the process ids. --%>
<html><body>
<h1 id="process" data-process-id="${processId}" data-process-def-id="${processDefId}" data-tasks="${tasks}"
    data-simulation="${simulationAvailable}">${procName}</h1>
<p id="viewtasks">${viewtasks}</p>
<ul id="menu">
<% List<MenuItem> menu = (List<MenuItem>) request.getAttribute("menu");
   if (menu != null) for (MenuItem item : menu) { %><li><%= item.getLabel() %></li><% } %>
</ul>
<table id="history">
<% HistoryVariable[] history = (HistoryVariable[]) session.getAttribute("activitiesHistory");
   if (history != null) for (HistoryVariable h : history) { %>
<tr><td><%= h.getActid() %></td><td><%= h.getActstarttime() %></td></tr>
<% } %>
</table>
</body></html>
