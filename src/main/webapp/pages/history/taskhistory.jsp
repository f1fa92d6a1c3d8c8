<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Details of an activity of a simulation (ActivityDetailsSimulation.do): ids, name, state and the
     form with its values (valdadorForm, JSON). --%>
<html><body>
<h1 id="activity" data-process-id="${processId}" data-activity-id="${activityId}" data-state="${activityState}"
    data-simulation-id="${param.simulationId}">${activityName}</h1>
<script type="application/json" id="valdadorForm">${valdadorForm}</script>
</body></html>
