package com.valdador.pwfl.administration.scheduledtask.info.execution;

import java.util.Arrays;

/**
 * The state of a scheduled task run, by the state id the task keeps (AbstractTask: VIRGIN 0,
 * RUNNING 1, CANCELLING 2, DONE 3).
 */
public enum ScheduledTaskState {

    NOT_STARTED(0),
    RUNNING(1),
    CANCELLING(2),
    DONE(3);

    private final int stateId;

    ScheduledTaskState(int stateId) {
        this.stateId = stateId;
    }

    public static ScheduledTaskState getByStateId(int stateId) {
        return Arrays.stream(values())
                .filter(state -> state.stateId == stateId)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown scheduled task state " + stateId));
    }
}
