package com.valdador.pwfl.administration.scheduledtask;

/**
 * What a scheduled task reports when it ends: a message for the history and whether it succeeded.
 * A task can report a failure this way without throwing.
 */
public class ScheduledTaskResult {

    private final String result;
    private final boolean success;

    public ScheduledTaskResult(String result, boolean success) {
        this.result = result;
        this.success = success;
    }

    public String getResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return result;
    }
}
