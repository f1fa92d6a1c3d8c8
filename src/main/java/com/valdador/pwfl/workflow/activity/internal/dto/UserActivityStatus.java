/*
 * Maps two separate enums, finished status types and open activity states, onto one status set
 * whose name prefix tells open from finished.
 */
package com.valdador.pwfl.workflow.activity.internal.dto;

import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;

public enum UserActivityStatus {
    OPEN_RUNNING,
    OPEN_NOT_STARTED,
    OPEN_SUSPENDED,
    FINISHED_FAILED,
    FINISHED_SUCCESSFUL,
    FINISHED_PROCESSING;

    /**
     * Maps a finished status type, so FAILED gives FINISHED_FAILED. Any other constant throws
     * IllegalArgumentException, and a null argument makes the switch throw NullPointerException.
     */
    public static UserActivityStatus fromActivityStatus(ActivityStatusType activityStatusType) {
        switch (activityStatusType) {
            case FAILED:
                return FINISHED_FAILED;
            case SUCCESSFUL:
                return FINISHED_SUCCESSFUL;
            case PROCESSING:
                return FINISHED_PROCESSING;
            default:
                throw new IllegalArgumentException("Unsupported enum value " + activityStatusType);
        }
    }

    /**
     * Same pattern for open states: RUNNING gives OPEN_RUNNING, and any state not listed throws.
     */
    public static UserActivityStatus fromActivityState(ActivityState activityState) {
        switch (activityState) {
            case RUNNING:
                return OPEN_RUNNING;
            case NOT_STARTED:
                return OPEN_NOT_STARTED;
            case SUSPENDED:
                return OPEN_SUSPENDED;
            default:
                throw new IllegalArgumentException("Unsupported enum value " + activityState);
        }
    }

}
