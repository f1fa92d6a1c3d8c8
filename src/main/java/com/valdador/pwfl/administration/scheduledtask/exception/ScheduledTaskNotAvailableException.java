/*
 * Checked exception that reports a scheduled task, by name, as not available.
 */
package com.valdador.pwfl.administration.scheduledtask.exception;

public class ScheduledTaskNotAvailableException extends Exception {

    private String taskName;

    public ScheduledTaskNotAvailableException(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public String getMessage() {
        // The message is built from the stored name on each call; a null name prints as null.
        return "Scheduled task [" + taskName + "] is not available";
    }
}
