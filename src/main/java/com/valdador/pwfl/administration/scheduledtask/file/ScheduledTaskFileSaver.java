package com.valdador.pwfl.administration.scheduledtask.file;

/**
 * Lets a running scheduled task save result files, linked to the history entry of the run.
 */
public interface ScheduledTaskFileSaver {

    void saveResultFile(String fileName, OutputStreamConsumer outputStreamHandler);
}
