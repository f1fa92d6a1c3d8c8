/*
 * Enforces a maximum running time on scheduled tasks by cancelling those that overrun. When a task
 * starts, startMonitoringMaxWorkingTime puts a DelayedCancellation holding its deadline into a
 * DelayQueue, and stopMonitoringMaxWorkingTime removes it when the task ends. A single worker
 * thread, started at bean initialisation only on a master server, blocks on the queue and calls
 * cancelImmediately on each entry whose deadline passes before it is removed. Entries are keyed by
 * task id, and the start and stop methods serialise their scan-and-modify work on the queue's own
 * monitor; shutdown interrupts the worker and waits for it.
 */
package com.valdador.pwfl.scheduledTasks;

import com.talrarex.util.scheduledTasks.AbstractTask;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.maintenance.MaintenanceMode;

import java.util.Iterator;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class ScheduledTasksWorkingTimeTracker {

    /**
     * Upper bound for the join in shutdown; 30000 ms is logged as 30 seconds.
     */
    private static final int AWAIT_TERMINATION_MS = 30000;

    /**
     * Ordered by deadline through DelayedCancellation.compareTo, so take hands back the entry with
     * the earliest deadline once that deadline has passed.
     */
    private final DelayQueue<DelayedCancellation> tasksQueue = new DelayQueue<>();

    private Thread queueWorkerThread;

    @Autowired
    private TomcatService tomcatService;

    @Autowired
    private MaintenanceMode maintenanceMode;

    @PostConstruct
    private void init() {
        // The thread object is always created so that shutdown can interrupt and join it, but it
        // is only started on a master server.
        queueWorkerThread = new Thread(this::runQueueWorkerThread, "ScheduledTask_WorkingTimeTracker");
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.MASTER) {
            queueWorkerThread.start();
        } else {
            log.info("Tasks monitoring is disabled due to system not running in {} mode", ServerMode.MASTER);
        }
    }

    private void runQueueWorkerThread() {
        // Nie wykonujemy na slaveie.
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) return;

        try {
            while (true) {
                // While maintenance mode is on, nothing is taken from the queue; entries whose
                // deadline passes meanwhile are cancelled once the mode is off, after at most one
                // more 60 second sleep.
                if (maintenanceMode.enabled()) {
                    Thread.sleep(60000);
                    continue;
                }

                log.info("Awaiting for tasks to cancel");

                // Blocks until the earliest deadline has passed; an entry removed by
                // stopMonitoringMaxWorkingTime before then is never returned. An interrupt here or
                // during the sleep ends the loop through the InterruptedException handler.
                DelayedCancellation cancellationTask = tasksQueue.take();
                AbstractTask task = cancellationTask.getTask();

                // A failure while cancelling one task is logged, and the loop keeps serving the
                // rest of the queue.
                try {
                    log.info("Task {} is being executed for too long, sending cancelling signal", task.toString());
                    task.cancelImmediately();
                } catch (RuntimeException e) {
                    log.error("Failed to cancel overdue task with id {}", cancellationTask.getId(), e);
                }
            }

        } catch (InterruptedException e) {
            log.info("Interrupted during task queue processing", e);
        } catch (Exception e) {
            log.error("Unexpected exception occurred in scheduled task max working time tracker", e);
        } finally {
            log.info("Scheduled task max working time tracker has been stopped");
        }
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts the blocking take or sleep so that the worker leaves its loop.
        queueWorkerThread.interrupt();
        try {
            log.info("Awaiting ScheduledTaskWorkingTimeTracker termination");
            queueWorkerThread.join(AWAIT_TERMINATION_MS);
            if (queueWorkerThread.isAlive()) {
                log.warn("ScheduledTaskWorkingTimeTracker was attempted termination {} seconds ago, but it's"
                        + " still running. This shouldn't take this long - skipping anyway.",
                        TimeUnit.MILLISECONDS.toSeconds(AWAIT_TERMINATION_MS));
            } else {
                log.info("ScheduledTaskWorkingTimeTracker terminated");
            }
        } catch (InterruptedException e) {
            log.warn("Interrupted while waiting for ScheduledTaskWorkingTimeTracker thread to stop", e);
        }
    }

    public void startMonitoringMaxWorkingTime(AbstractTask task) {
        // Nie wykonujemy na slaveie
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) return;

        // Tasks without a maximum working time are never queued, so this tracker never cancels
        // them.
        if (!task.getMaxWorkingMinutes().isPresent()) {
            return;
        }

        long maxWorkingMinutes = task.getMaxWorkingMinutes().get();

        // Holding the queue's monitor keeps the scan, removal and add atomic with respect to
        // stopMonitoringMaxWorkingTime; the worker's take does not use this monitor.
        synchronized (tasksQueue) {
            log.info("Starting max working time monitoring of task {}", task.toString());

            // Any earlier entry for the same id is removed first, so restarting a monitored task
            // resets its deadline instead of leaving two entries; because every add goes through
            // here, at most one entry per id exists.
            Iterator<DelayedCancellation> it = tasksQueue.iterator();
            while (it.hasNext()) {
                DelayedCancellation cancellationTask = it.next();
                if (cancellationTask.getId().equals(task.getId())) {
                    log.info(task.toString() + " - task is currently monitored. Reinitializing task monitoring.");
                    it.remove();
                    break;
                }
            }

            long maxWorkingMillis = TimeUnit.MINUTES.toMillis(maxWorkingMinutes);
            // Example: a limit of 15 minutes gives 900000 ms, added to the current epoch
            // milliseconds.
            long workingTimeDeadline = System.currentTimeMillis() + maxWorkingMillis;

            tasksQueue.add(new DelayedCancellation(task.getId(), task, workingTimeDeadline));
        }
    }

    public void stopMonitoringMaxWorkingTime(AbstractTask task) {
        // Nie wykonujemy na slaveie
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) return;

        synchronized (tasksQueue) {
            Iterator<DelayedCancellation> it = tasksQueue.iterator();
            while (it.hasNext()) {
                DelayedCancellation cancellationTask = it.next();
                if (cancellationTask.getId().equals(task.getId())) {
                    log.info("Stopping monitoring max working time of task {}", task.toString());
                    it.remove();
                    break;
                }
            }
        }
    }

    @Getter
    @RequiredArgsConstructor
    private static class DelayedCancellation implements Delayed {
        /**
         * Copy of the task id taken when monitoring started; it is compared with task.getId() to
         * find the entry again.
         */
        private final Object id;
        private final AbstractTask task;
        private final long workingTimeDeadline;

        @Override
        public long getDelay(TimeUnit timeUnit) {
            // Remaining time, which turns negative once the deadline is past. For example, a
            // deadline 120000 ms ahead converted to MINUTES gives 2, and DelayQueue releases the
            // entry when this reaches zero or less.
            return timeUnit.convert(workingTimeDeadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            // Entries of any other Delayed type compare as equal.
            if (! (o instanceof DelayedCancellation)) {
                return 0;
            }
            DelayedCancellation that = (DelayedCancellation) o;
            if (workingTimeDeadline == that.workingTimeDeadline) {
                return 0;
            } else {
                return workingTimeDeadline < that.workingTimeDeadline ? -1 : 1;
            }
        }

    }

}
