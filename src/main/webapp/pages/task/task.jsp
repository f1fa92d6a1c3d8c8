<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Form of an activity: ProcesActivity.do (ProcesActivityAction) and, in a simulation,
     ProcessActivitySimulation.do (SimulationProxyPageController). The ids, the activity's name, the
     process right key and the system context (not in a simulation) and the form with its values
     (valdadorForm, JSON). --%>
<html><body>
<h1 id="activity" data-process-id="${processId}" data-activity-id="${activityId}" data-process-right-key="${processRightKey}"
    data-simulation-id="${param.simulationId}">${activityName}</h1>
<script type="application/json" id="valdadorForm">${valdadorForm}</script>
<script type="application/json" id="systemContext">${systemContext}</script>
</body></html>
