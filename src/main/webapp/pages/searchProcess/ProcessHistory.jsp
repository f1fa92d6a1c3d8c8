<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,java.util.Map" %>
<%-- History of a process of a simulation (ProcessHistorySimulation.do): its name and its activities
     (id, name, state). --%>
<html><body>
<h1 id="process" data-process-id="${processId}" data-simulation-id="${param.simulationId}">${processName}</h1>
<table id="history">
<% List<Map<String, String>> activities = (List<Map<String, String>>) request.getAttribute("activities");
   if (activities != null) for (Map<String, String> a : activities) { %>
<tr><td><%= a.get("activityId") %></td><td><%= a.get("name") %></td><td><%= a.get("state") %></td></tr>
<% } %>
</table>
</body></html>
