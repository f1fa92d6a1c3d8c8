package com.valdador.pwfl.workflow.activity.sequential.cache.activities;

import lombok.Value;

/**
 * One row of the user's activity list as the sequential navigation needs it: the activity and
 * whether it is still open.
 */
@Value
public class UserActivitySequentialMeta {

    String processId;
    String activityId;
    boolean open;
}
