/*
 * Contract to list the open activity ids of a process, and to claim or accept an activity.
 */
package com.valdador.pwfl.workflow.simulation.delegated.context.activity;

import java.util.List;

public interface SimulationActivityServiceProxy {
    List<String> getOpenedActivities(String processId);

    void claimActivity(String activityId, String simulationUserName);

    void acceptActivity(String objectId, String objectVersion, String activityId);
}
