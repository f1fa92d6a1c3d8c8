<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,com.talrarex.util.NotificationInfo,com.talrarex.util.ActivityVariable" %>
<%-- E-mail notifications of a process after a change: message, the notifications with their
     activities, the process's activities and variables (for the form). --%>
<html><body>
<p class="${messageType}">${message}</p>
<p id="procTypeId">${procTypeId}</p>
<table id="notifications">
<% List<NotificationInfo> infos = (List<NotificationInfo>) request.getAttribute("alNotificationInfo");
   if (infos != null) for (NotificationInfo n : infos) { %>
<tr><td><%= n.getNotification().getId() %></td><td><%= n.getNotification().getName() %></td><td><%= n.getNotification().getSubject() %></td><td><%= n.getNotification().getConditionType() %></td><td><%= n.getActivityNames() %></td></tr>
<% } %>
</table>
<ul id="activities">
<% List<String[]> activities = (List<String[]>) request.getAttribute("activities");
   if (activities != null) for (String[] a : activities) { %><li><%= a[0] %>: <%= a[1] %></li><% } %>
</ul>
<ul id="variables">
<% List<ActivityVariable> variables = (List<ActivityVariable>) request.getAttribute("variables");
   if (variables != null) for (ActivityVariable v : variables) { %><li><%= v.m_sVariableName %>: <%= v.m_sVariableViewName %></li><% } %>
</ul>
</body></html>
