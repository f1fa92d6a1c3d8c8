<%@ page contentType="text/html;charset=UTF-8" %>
<%-- Work list of a simulation (ShowWorkListSimulation.do): the simulation id, the active tab and the
     list settings the handler keeps in the session. --%>
<html><body>
<div id="worklist" data-simulation-id="${simulationId}" data-active-tab="${activeTab}"
     data-refresh-activities="${sessionScope.refreshActivities}" data-activity-state="${sessionScope.activityState}"></div>
</body></html>
