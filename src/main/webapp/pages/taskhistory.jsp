<%@ page contentType="text/html;charset=UTF-8" import="com.talrarex.util.HistoryVariable" %>
<%-- History of one activity (ShowDetailHistoryAction): the process and activity ids and names, the
     activity's history row, its form built for the history view (valdadorForm, JSON), the system
     context (JSON) and the public system parameters (JSON escaped for a script string). --%>
<html><body>
<h1 id="activity" data-process-id="${processId}" data-process-def-id="${processDefId}" data-activity-id="${activityId}"
    data-activity-def-id="${activityDefId}" data-package-id="${packageId}" data-package-version="${packageVersion}"
    data-process-right-key="${processRightKey}" data-dev-mode="${devMode}" data-allow-plus-next-edit="${allowPlusNextEdit}">${processName}: ${activityName}</h1>
<% HistoryVariable h = (HistoryVariable) request.getAttribute("activityHistory"); %>
<table id="history"><tr><td><%= h.getActid() %></td><td><%= h.getUser() %></td><td><%= h.getState() %></td>
<td><%= h.getActstarttime() %></td><td><%= h.getActendtime() %></td></tr></table>
<script type="application/json" id="valdadorForm">${valdadorForm}</script>
<script type="application/json" id="systemContext">${systemContext}</script>
<script>var systemParameters = JSON.parse("${systemParameters}");</script>
</body></html>
