package com.valdador.pwfl.administration.scheduledtask.context;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskInstanceInfo;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskFileSaver;
import com.valdador.pwfl.core.context.Context;
import com.valdador.pwfl.core.context.ContextNotActiveException;

import org.apache.log4j.Logger;

/**
 * What a running scheduled task works with on its thread: the cancel handler, the progress holder,
 * the task logger, the stored task it runs for and the result file saver.
 */
public final class ScheduledTaskContext implements Context {

    private static final String NAME = "scheduled-task-context";
    private static final ThreadLocal<ScheduledTaskContext> CURRENT = new ThreadLocal<>();

    private final CancelationHandler cancelationHandler;
    private final ProgressHolder progressHolder = new ProgressHolder();
    private final Logger taskLogger;
    private final ScheduledTaskInstanceInfo scheduledTaskInfo;
    private final ScheduledTaskFileSaver fileSaver;

    private ScheduledTaskContext(CancelationHandler cancelationHandler, Logger taskLogger,
            ScheduledTaskInstanceInfo scheduledTaskInfo, ScheduledTaskFileSaver fileSaver) {
        this.cancelationHandler = cancelationHandler;
        this.taskLogger = taskLogger;
        this.scheduledTaskInfo = scheduledTaskInfo;
        this.fileSaver = fileSaver;
    }

    /**
     * Binds a new context to the current thread and returns it.
     */
    public static ScheduledTaskContext activate(CancelationHandler cancelationHandler, Logger taskLogger,
            ScheduledTaskInstanceInfo scheduledTaskInfo, ScheduledTaskFileSaver fileSaver) {
        ScheduledTaskContext context = new ScheduledTaskContext(cancelationHandler, taskLogger, scheduledTaskInfo,
                fileSaver);
        CURRENT.set(context);
        return context;
    }

    public static void deactivate() {
        CURRENT.remove();
    }

    /**
     * @throws ContextNotActiveException when no scheduled task runs on this thread
     */
    public static ScheduledTaskContext current() {
        ScheduledTaskContext context = CURRENT.get();
        if (context == null) {
            throw new ContextNotActiveException(NAME);
        }
        return context;
    }

    @Override
    public String name() {
        return NAME;
    }

    public CancelationHandler getCancelationHandler() {
        return cancelationHandler;
    }

    public ProgressHolder getProgressHolder() {
        return progressHolder;
    }

    public Logger getTaskLogger() {
        return taskLogger;
    }

    public ScheduledTaskInstanceInfo getScheduledTaskInfo() {
        return scheduledTaskInfo;
    }

    public ScheduledTaskFileSaver getFileSaver() {
        return fileSaver;
    }
}
