package com.valdador.pwfl.administration.scheduledtask.context;

/**
 * Carries a cancel request to a running scheduled task, which checks isCanceled and stops.
 */
public class CancelationHandler {

    private volatile boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled() {
        this.canceled = true;
    }
}
