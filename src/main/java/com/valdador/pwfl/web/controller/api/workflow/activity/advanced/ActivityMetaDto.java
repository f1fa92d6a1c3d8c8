package com.valdador.pwfl.web.controller.api.workflow.activity.advanced;

import lombok.Data;

/**
 * One row of the activity list posted by the client for the sequential navigation; activityState
 * is a UserActivityStatus name.
 */
@Data
public class ActivityMetaDto {

    private String processId;
    private String activityId;
    private String activityState;
}
