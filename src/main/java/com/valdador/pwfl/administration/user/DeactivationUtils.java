/*
 * Exposes Deactivation.getActivityTypes as a public static helper. It passes the participant and
 * the role-to-activity-type map straight through and returns that list.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.WfParticipant;

import java.util.List;
import java.util.Map;

public class DeactivationUtils {

    public static List<ActivityType> getActivityTypes(WfParticipant wfParticipant, Map<String, List<ActivityType>> roleActivityMap) {
        return Deactivation.getActivityTypes(wfParticipant, roleActivityMap);
    }

}
