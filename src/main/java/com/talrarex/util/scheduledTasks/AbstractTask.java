/*
 * Runs one scheduled task by reflection and tracks its lifecycle so other threads can wait for,
 * watch or cancel it. start moves the state from VIRGIN or DONE to RUNNING, calls beforeExecute
 * and checks availability. It then invokes the configured public method through innerExecute in
 * the admin user context, calls afterExecute, stores a Status and moves to DONE. state, thread and
 * advancedClassInstance change under mainLock, whose started and completed conditions wake threads
 * in awaitStarted, isRunning, awaitCompletion and cancel. Subclasses supply the target class and
 * method, its arguments, the identity and the before and after hooks.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.administration.scheduledtask.exception.ScheduledTaskNotAvailableException;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.log4j.Logger;
import org.glowroot.agent.api.Instrumentation;
import org.slf4j.LoggerFactory;

public abstract class AbstractTask {

    private static Logger log = Logger.getLogger(AbstractTask.class);
    public static Logger performanceLog = Logger.getLogger("PerformanceLog");
    private static org.slf4j.Logger scheduledTaskLog = LoggerFactory.getLogger("ScheduledTask");


    /**
     * Values for state: VIRGIN until the first start, RUNNING while executing, CANCELLING from a
     * cancel request until the run ends, then DONE. A DONE task may be started again.
     */
    private static final int VIRGIN = 0;
    private static final int RUNNING = 1;
    private static final int CANCELLING = 2;
    private static final int DONE = 3;

    private AbstractAdvancedTask advancedClassInstance;


    private volatile boolean advancedTask = false;
    protected volatile boolean cancelable = true;
    private @Getter volatile int state = VIRGIN;

    protected final ReentrantLock mainLock = new ReentrantLock();
    private final Condition completed = mainLock.newCondition();
    protected final Condition started = mainLock.newCondition();

    /**
     * The thread inside start, set between setupTask and completeTask; forceInnerCancel interrupts
     * it.
     */
    private Thread thread;
    private Status status;

    public void start() {
        // Refuses to start while already RUNNING or CANCELLING, so one instance never runs on two
        // threads at once.
        if(!setupTask()) {
            return;
        }

        log.info("Wykonywanie zadania zaplanowanego " + toString());

        Date dt = new Date();

        // The id names the task in the performance log until getName succeeds after beforeExecute.
        String taskName = this.getId().toString();
        Status tempStatus = new Status();

        try {
            ScheduledTaskHelper taskHelper = SpringContext.getBean(ScheduledTaskHelper.class);
            beforeExecute();

            taskName = this.getName().toString();
            // An unavailable class fails the run through the catch below, so afterExecute and the
            // status still see the error.
            if (!taskHelper.isAvailable(getClassName())) {
                throw new ScheduledTaskNotAvailableException(taskName);
            }

            // The invoked method runs inside the "admin" user context, which is left in the
            // finally even when the method throws.
            UserContext.activate("admin");
            try {
                tempStatus.result = innerExecute();
            } finally {
                UserContext.deactivate();
            }

            tempStatus.success = true;
        } catch(Throwable e) {
            log.error("Błąd podczas wykonywania zadania zaplanowanego " + toString(), e);
            tempStatus.error = e;
            tempStatus.success = false;
        } finally {
            try {
                afterExecute(tempStatus.result, tempStatus.error);
            } catch(Exception e) {
                log.error(toString() + " - błąd podczas zapisywania zmian po zakończeniu zadania zaplanowanego", e);
            }

            // status is assigned before completeTask signals completed, so a thread returning from
            // awaitCompletion can read the final Status.
            status = tempStatus;

            completeTask();

            log.info("Zakończono wykonywanie zadania zaplanowanego " + toString());

            Date dt2 = new Date();
            // Logged as |ScheduledTask|<name>|<elapsed ms>, for failed runs too.
            performanceLog.info("|ScheduledTask|" + taskName + "|" + (dt2.getTime() - dt.getTime()));
        }

    }

    private boolean setupTask() {
        mainLock.lock();
        try {
            // Both VIRGIN and DONE allow a start. status is reset to null so getStatus shows no
            // stale result during the run.
            if(state == RUNNING || state == CANCELLING) {
                return false;
            }

            state = RUNNING;
            thread = Thread.currentThread();
            status = null;
            return true;
        } finally {
            mainLock.unlock();
        }

    }

    private void completeTask() {
        mainLock.lock();
        try {
            // Clearing the advanced-task fields stops getProgress from reporting once the run is
            // over.
            thread = null;
            advancedClassInstance = null;
            advancedTask = false;
            state = DONE;
            completed.signalAll();
        } finally {
            mainLock.unlock();
        }
    }


    protected abstract void beforeExecute() throws Exception;

    protected abstract void afterExecute(Object result, Throwable error);

    protected abstract String getClassName();

    protected abstract String getMethodName();

    protected abstract TaskMethodArgs getTaskArguments();


    @Instrumentation.Transaction(
            timer = "Executing scheduled task",
            transactionType = "Scheduled task execution",
            transactionName = "Scheduled task [{{this.getId}}]{{this.getComponentSuffix}}",
            traceHeadline = "Executing scheduled task [{{this.getId}}]{{this.getComponentSuffix}} (name: {{this.getName}})",
            alreadyInTransactionBehavior = Instrumentation.AlreadyInTransactionBehavior.CAPTURE_NEW_TRANSACTION
    )
    protected Object innerExecute() throws Exception {
        Method method = null;
        Object classInstance = null;
        TaskMethodArgs arguments = getTaskArguments();

        mainLock.lock();
        try {
            ScheduledTaskHelper taskHelper = SpringContext.getBean(ScheduledTaskHelper.class);

            String className = this.getClassName();

            Class<?> clazz = taskHelper.findClass(className);
            // getMethod finds only public methods, matched exactly on the parameter classes from
            // getTaskArguments.
            method = clazz.getMethod(this.getMethodName(), arguments.getArgsClasses());


            int methodModifiers = method.getModifiers();

            if (!Modifier.isStatic(methodModifiers)) {
                // Instance methods need a no-argument constructor on the target class; static ones
                // are invoked with a null target.
                classInstance = clazz.newInstance();
            }
            setupAdvancedTask(method, classInstance);

            // started is signalled only here, once the method is resolved, not when state became
            // RUNNING. Waiters in awaitStarted and isRunning(long, TimeUnit) are released at this
            // point.
            started.signalAll();
        } finally {
            mainLock.unlock();
        }
        scheduledTaskLog.debug("Class: {}, Id: {}, Name: {}",
                this.getClassName(), this.getId(), this.getName());
        scheduledTaskLog.debug("Parameters: {}",
                Task.formatResult(arguments.getArgsObjects()));
        // The invocation happens after the lock is released, so cancel, progress and wait calls
        // can take mainLock while the method runs.
        return method.invoke(classInstance, arguments.getArgsObjects());
    }

    private String parametersToString(TaskMethodArgs arguments) {
        return Arrays.stream(arguments.getArgsObjects())
                .map(String::valueOf)
                .collect(Collectors.joining(", ", "[", "]"));
    }

    private void setupAdvancedTask(Method method, Object classInstance) {

        AdvancedTask annotation = method.getAnnotation(AdvancedTask.class);

        if (annotation != null) {
            if (classInstance instanceof AbstractAdvancedTask) {
                this.advancedTask = true;
                this.advancedClassInstance = (AbstractAdvancedTask) classInstance;
            }

            this.cancelable = annotation.cancelable();

        }
    }

    public boolean cancel() {
        mainLock.lock();
        try {
            // Only a cancelable task in RUNNING can be cancelled. A second request finds
            // CANCELLING and returns false.
            if(!cancelable || state != RUNNING) {
                return false;
            }

            state = CANCELLING;

            forceInnerCancel();

            // await releases mainLock while waiting, which lets completeTask take it and signal.
            // The result is true only if completion is signalled within CANCEL_AWAIT_TIME seconds.
            return completed.await(TaskExecutorService.CANCEL_AWAIT_TIME, TimeUnit.SECONDS);
        } catch(InterruptedException e) {
            // If the waiting thread is interrupted, the answer falls back to whether the task has
            // already finished.
            return state == DONE;
        } finally {
            mainLock.unlock();
        }
    }

    public void cancelImmediately() {
        mainLock.lock();
        try {
            if(!cancelable || state != RUNNING) {
                return;
            }

            state = CANCELLING;

            // Same steps as cancel, but returns without waiting for the run to end.
            forceInnerCancel();
        } finally {
            mainLock.unlock();
        }
    }

    protected void forceInnerCancel() {
        log.info("Interrupting task thread. " + toString());
        // Interrupting only sets the thread's interrupt status; the invoked method stops only if
        // it reacts to it.
        thread.interrupt();
    }

    public Double getProgress() {
        // The field is copied to a local first because completeTask can null it between the check
        // and the call.
        AbstractAdvancedTask instance = advancedClassInstance;
        if(advancedTask && instance != null) {
            log.info("Pobieram progress wykonywania zadania " + toString());
            return instance.getProgress();
        }

        return null;
    }

    public boolean isRunning() {
        return state == RUNNING || state == CANCELLING;
    }

    public boolean isRunning(long time, TimeUnit unit) {
        // RUNNING is read without the lock as a fast path. Otherwise the call waits for the next
        // started signal and returns whether it arrived in time.
        if(state == RUNNING) {
            return true;
        }

        mainLock.lock();
        try {
            return started.await(time, unit);
        } catch(InterruptedException e) {
            return state == RUNNING;
        } finally {
            mainLock.unlock();
        }
    }


    public boolean awaitStarted(long time, TimeUnit unit) {
        mainLock.lock();
        try {
            // A task in CANCELLING counts as started, and a DONE task returns false at once
            // without waiting.
            if(state == RUNNING || state == CANCELLING) {
                return true;
            } else if(state == DONE) {
                return false;
            } else {
                return started.await(time, unit);
            }
        } catch(InterruptedException e) {
            return state == RUNNING || state == CANCELLING;
        } finally {
            mainLock.unlock();
        }
    }

    public boolean awaitCompletion(long time, TimeUnit unit) {
        mainLock.lock();
        try {
            // Only DONE returns at once. A task not yet started makes the caller wait up to the
            // given time for a run to finish.
            if(state == DONE) {
                return true;
            } else {
                log.info("Czekam " + time + unit.name() + " na zakończenie zadania...");
                return completed.await(time, unit);
            }
        } catch(InterruptedException e) {
            return state == DONE;
        } finally {
            mainLock.unlock();
        }

    }

    public abstract Object getId();

    public abstract Object getName();

    public abstract Optional<Long> getMaxWorkingMinutes();

    /**
     * Appended to the Glowroot transaction name and headline above; empty unless a subclass
     * overrides it.
     */
    protected String getComponentSuffix() {
        return "";
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "scheduledtask-" + getId();
    }

    /**
     * Outcome of the last run, filled by start. success is true only when the invoked method
     * returned normally, and result stays null on failure.
     */
    public static class Status {

        boolean success;
        Throwable error;
        Object result;

        public boolean isSuccess() {
            return success;
        }

        public Throwable getError() {
            return error;
        }

        public Object getResult() {
            return result;
        }
    }
}
