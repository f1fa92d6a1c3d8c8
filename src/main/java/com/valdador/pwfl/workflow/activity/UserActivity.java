package com.valdador.pwfl.workflow.activity;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * An open activity as its assignees see it (one row of the user's activity list), with the
 * assignees and their substitutions.
 */
@Getter
@Builder
public class UserActivity {

    private String processId;
    private String processName;
    private String processDescription;
    private String processDefinitionId;
    private String activityId;
    private String activityDefinitionId;
    private String activityName;
    private Date activityStart;
    private ActivityState activityState;
    private boolean deadlineExceeded;
    private List<UserActivityAssignee> assignees;
    private boolean newActivity;

}
