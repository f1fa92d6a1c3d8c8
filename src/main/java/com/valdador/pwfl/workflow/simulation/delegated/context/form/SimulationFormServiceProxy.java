/*
 * Contract whose methods each add form, activity-detail or process-history data to a servlet
 * request and return nothing, so callers read the results from that request.
 */
package com.valdador.pwfl.workflow.simulation.delegated.context.form;

import jakarta.servlet.http.HttpServletRequest;

public interface SimulationFormServiceProxy {
    void decorateRequestWithForm(HttpServletRequest request, String processInstanceId, String activityId);

    void decorateRequestWithActivityDetails(HttpServletRequest request, String processId, String actInstPriority);

    void decorateRequestWithProcessHistory(HttpServletRequest request, String processId);
}
