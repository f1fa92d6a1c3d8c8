package com.valdador.pwfl.workflow.activity;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * An activity the user finished (newest row of pm_activity_status by the user), filled by alias
 * from the query of ActivityFinder.findFinishedActivitiesForUserForProcessDefinitions.
 */
@Getter
@Setter
public class FinishedUserActivity {

    private String processId;
    private String processName;
    private String processDescription;
    private String processDefinitionId;
    private String activityId;
    private String activityDefinitionId;
    private String activityName;
    private Date activityDate;
    /** pm_activity_status.status_type */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Integer activityStatus;

    public ActivityStatusType getActivityStatus() {
        return ActivityStatusType.createActivityStatus(activityStatus);
    }

}
