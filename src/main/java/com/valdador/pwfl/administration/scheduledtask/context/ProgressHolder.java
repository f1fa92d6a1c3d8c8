package com.valdador.pwfl.administration.scheduledtask.context;

/**
 * The progress a running scheduled task reports, read by whoever watches the task.
 */
public class ProgressHolder {

    private volatile Double progress = 0d;

    public Double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }
}
