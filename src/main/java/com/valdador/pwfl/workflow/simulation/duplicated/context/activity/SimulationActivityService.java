/*
 * Activity service for simulations: it inherits the proxy activity operations and adds two more.
 * One streams a process's activities, within a Shark transaction, keeping those whose state passes
 * the given predicate. The other returns an activity's context map, looked up by process and
 * activity id.
 */
package com.valdador.pwfl.workflow.simulation.duplicated.context.activity;

import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.simulation.delegated.context.activity.SimulationActivityServiceProxy;

import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public interface SimulationActivityService extends SimulationActivityServiceProxy {
    
    Stream<WfActivity> streamActivitiesByState(SharkTransaction t, WfProcess process, Predicate<ActivityState> condition) throws Exception;
    
    Map<String, Object> getActivityContext(String processId, String activityId);
    
}
