/*
 * Keeps a DelayQueue of periodic tasks and, on a MASTER node, runs a worker thread that takes each
 * task when it is due. The worker records the run in the database, reschedules the task and hands
 * it to TaskExecutorService. A unique-constraint clash when recording the run means another node
 * already took it, so the task is only rescheduled. Nodes stay in sync through a UUID kept under
 * one key in a shared cache. Every schedule or delete writes a new key, and each node compares it
 * with its local copy before each taken task and every 30 seconds, rebuilding its queue from the
 * active database tasks when they differ. Every change to the queue locks tasksQueue.
 */
package com.valdador.pwfl.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.AbstractPeriodicTask;
import com.talrarex.util.scheduledTasks.AbstractTask;
import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskExecutionEntity;
import com.valdador.pwfl.administration.scheduledtask.service.PeriodicTaskResolver;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.maintenance.MaintenanceMode;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.DelayQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ScheduledTasksScheduler {

    /**
     * Maximum wait in shutdown for the worker to stop, 30000 ms, logged as 30 seconds.
     */
    private static final int AWAIT_TERMINATION_MS = 30000; //30s
    /**
     * The only key used in schedulerSyncCache, so the cache holds at most one invalidation key.
     */
    private static final String DUMMY_KEY = "dummy";

    private volatile UUID localLastScheduledTaskInvalidationKey = null;

    @Autowired
    private ScheduledTasksManager scheduledTasksManager;

    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private TomcatService tomcatService;
    @Autowired
    private MaintenanceMode maintenanceMode;
    @Autowired
    private TransactionWrapper transactionWrapper;
    @Autowired
    private CacheFactory cacheFactory;

    /**
     * take() hands out an element only once its getDelay is zero or less, and schedule keeps at
     * most one entry per task id.
     */
    private final DelayQueue<AbstractPeriodicTask<? extends AbstractTask>> tasksQueue = new DelayQueue<>();

    private Thread scheduledTaskSchedulerThread;
    private PlusWorkflowCache<String, UUID> schedulerSyncCache;

    /**
     * The thread object is always created but started only on MASTER, so shutdown's join on a
     * thread that never started returns at once.
     */
    @PostConstruct
    private void init() {
        scheduledTaskSchedulerThread = new Thread(this::runScheduledTaskSchedulerThread, "ScheduledTask_QueueWorker");
        // When the entry is missing or has expired after an hour, the load function supplies a
        // fresh random UUID, which differs from the local key and so causes a refresh.
        schedulerSyncCache = cacheFactory.createCache(
                SystemCacheId.SCHEDULED_TASK_SCHEDULER_SYNC_CACHE,
                DefaultCacheConfig.<String, UUID>builder()
                        .expireAfterWrite(Duration.ofHours(1))
                        .loadFunction(key -> UUID.randomUUID())
                        .build()
        );
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.MASTER) {
            scheduledTaskSchedulerThread.start();
        } else {
            log.info("Tasks scheduling is disabled due to system not running in {} mode", ServerMode.MASTER);
        }
    }

    /**
     * Runs until interrupted, and keeps going after a RuntimeException in a single task; any other
     * exception ends the thread for good.
     */
    private void runScheduledTaskSchedulerThread() {
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
            return;
        }
        try {
            while (true) {
                // During maintenance no task is taken, and the queue is checked again after a
                // minute.
                if (maintenanceMode.enabled()) {
                    Thread.sleep(60000);
                    continue;
                }

                log.info("Czekam na zadanie do wykonania...");
                // Blocks until a task is due; the interrupt sent by shutdown surfaces here as
                // InterruptedException and ends the loop.
                AbstractPeriodicTask<? extends AbstractTask> task = tasksQueue.take();  //czeka, aż zadanie zwróci getDelay() <= 0, tzn. nadszedł czas na niego

                // The key is captured before synchronizing so that a queue rebuild during this
                // call can be detected.
                UUID prevInvalidationKey = localLastScheduledTaskInvalidationKey;
                runSchedulerSynchronization();
                // The first synchronization only records the key (no refresh), so the task just taken stays valid.
                boolean invalidationKeyChanged = prevInvalidationKey != null
                        && !Objects.equals(prevInvalidationKey, localLastScheduledTaskInvalidationKey);
                // After a rebuild the queue holds a fresh instance of this task, so running the
                // one already taken could run it twice or use an old definition.
                if (invalidationKeyChanged) {
                    //kolejka została odświeżona, pobrane zadanie jest pomijane
                    continue;
                }

                // (true,false) means this node recorded the run and executes it; (false,false)
                // means another node recorded it, so the task is only rescheduled; (false,true)
                // means an unexpected error, so it is re-queued unchanged.
                MarkTaskExecutionResult markExecutionResult = markTaskExecution(task);
                try {
                    if (!markExecutionResult.errorOccurred()) {
                        synchronized (tasksQueue) {
                            log.info("{} - pobrano z kolejki zadań. Obliczam następne uruchomienie i ponownie dodaje do kolejki.", task);
                            // The next run is queued before this one executes, and a false return
                            // drops the task from the queue.
                            if (task.reschedule(markExecutionResult.executionRegistered())) {
                                // The public schedule writes a new key, so other nodes rebuild
                                // after each run; this node copies that key locally and does not
                                // rebuild itself.
                                schedule(task);
                            }
                        }
                        if (markExecutionResult.executionRegistered()) {
                            taskExecutorService.executeTask(task.getTask());
                        } else {
                            log.debug("Wykonanie zadania zostaje pominięte, ponieważ wykonywane jest przez inny node");
                        }
                    } else {
                        synchronized (tasksQueue) {
                            log.warn("{} - pobrano z kolejki zadań. Z powodu otrzymanego błędu ponownie dodaje do kolejki i odczekuję minutę przed następną próbą uruchomienia.", task);
                            // The task's time is unchanged, so its delay is already negative and
                            // take would return it at once; the minute's sleep below sets the
                            // retry pace.
                            schedule(task); //zostanie ponownie odpalony po 1 min
                        }
                        Thread.sleep(60000); //żeby nie spamował logami przez 1 minutę, bo jego delay będzie ujemny z powodu błędu
                    }
                } catch (RuntimeException e) {
                    log.error("Unexpected error occurred while processing scheduled task {}", task, e);
                }
            }
        } catch (InterruptedException e) {
            log.error("Interrupted during task queue processing", e);
        } catch (Exception e) {
            log.error("Unexpected error occurred in scheduled task scheduled thread", e);
        } finally {
            log.info("Kończę prace queueWorkera...");
        }
    }

    /**
     * Inserts an execution row keyed by task id and due time in a new transaction; a constraint
     * violation is read as the same execution already recorded by another node.
     */
    private MarkTaskExecutionResult markTaskExecution(AbstractPeriodicTask<? extends AbstractTask> task) {
        try {
            transactionWrapper.doInNewHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                // The epoch millis from getTime become a UTC LocalDateTime, so every node derives
                // the same value for the same due time.
                LocalDateTime executeTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(task.getTime()), ZoneOffset.UTC);
                ScheduledTaskExecutionEntity entity = new ScheduledTaskExecutionEntity(task.getId(), executeTime);
                session.save(entity);
            });
            return new MarkTaskExecutionResult(true, false);
        } catch (DataIntegrityViolationException | ConstraintViolationException e) {
            return new MarkTaskExecutionResult(false, false);
        } catch (Exception e) {
            log.error("Unexpected error occurred while marking scheduled task execution, planning it again", e);
            return new MarkTaskExecutionResult(false, true);
        }
    }

    /**
     * Runs every 30 seconds after the previous call ends and is also called by the worker for each
     * taken task; it does nothing until the manager is initialized.
     */
    @Scheduled(fixedDelay = 30000L)
    public void runSchedulerSynchronization() {
        try {
            if (!this.scheduledTasksManager.isInitialized()) {
                return;
            }

            UUID scheduledTaskInvalidationKey = schedulerSyncCache.getUnchecked(DUMMY_KEY);

            // The first call only adopts the shared key, because the queue loaded at startup is
            // already current.
            if (this.localLastScheduledTaskInvalidationKey == null) {
                this.localLastScheduledTaskInvalidationKey = scheduledTaskInvalidationKey;
                return;
            }
            if (scheduledTaskInvalidationKey.equals(this.localLastScheduledTaskInvalidationKey)) {
                return;
            }

            log.info("Detected modified scheduled tasks - refreshing all scheduled task in queue");
            refreshScheduledTaskInQueue();

            // The key is stored only after the refresh succeeds, so a failed refresh leaves the
            // old key in place and the next call tries again.
            this.localLastScheduledTaskInvalidationKey = scheduledTaskInvalidationKey;
            log.info("All scheduled task refreshed");
        } catch (Exception e) {
            log.warn("Error occurred while refreshing scheduled tasks, retrying in 30 seconds", e);
        }
    }

    /**
     * Czyści bieżącą kolejkę i w jej miejsce dodaje zadania z bazy
     */
    private void refreshScheduledTaskInQueue() {
        // The rebuild uses false so it writes no new key, which stops one node's refresh from
        // setting off refreshes on every other node.
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
            return;
        }
        synchronized (tasksQueue) {
            tasksQueue.clear();
            scheduleAllActiveTasks(false);
        }
    }

    /**
     * Metoda zapisuje nowy uuid w cache pod kluczem DUMMY_KEY - powoduje re-ładowanie planowacza we wszystkich Node-ach.
     * Niezależnie od tego planowacz jest periodycznie synchronizowany co 30s.
     */
    public void invalidateScheduledTasksKeyInCache() {
        // The local copy is set before the put, so this node's own synchronization sees matching
        // keys and skips a rebuild.
        localLastScheduledTaskInvalidationKey = UUID.randomUUID();
        schedulerSyncCache.put(DUMMY_KEY, localLastScheduledTaskInvalidationKey);
    }

    /**
     * The interrupt wakes the worker from take or sleep, and the node waits at most 30 seconds for
     * it to stop.
     */
    @PreDestroy
    public void shutdown() {
        scheduledTaskSchedulerThread.interrupt();
        try {
            log.info("Awaiting ScheduledTaskScheduler termination");
            scheduledTaskSchedulerThread.join(AWAIT_TERMINATION_MS);
            if (scheduledTaskSchedulerThread.isAlive()) {
                log.warn("ScheduledTaskScheduler was attempted termination {} seconds ago, but it's still running. " +
                                "This shouldn't take this long - skipping anyway.",
                        AWAIT_TERMINATION_MS / 1000);
            } else {
                log.info("ScheduledTaskScheduler terminated");
            }
        } catch (InterruptedException e) {
            log.warn("Interrupted while waiting for ScheduledTaskScheduler thread to stop", e);
        }
    }

    /**
     * Unlike the startup path, this variant publishes a new key afterwards so other nodes rebuild
     * as well.
     */
    public void scheduleAllActiveTasks() {
        scheduleAllActiveTasks(true);
    }

    /**
     * The queue is not cleared first; a loaded task replaces any queued entry with the same id.
     */
    public void scheduleAllActiveTasks(boolean invalidateKey) {
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
            return;
        }
        synchronized (tasksQueue) {
            log.info("Wczytywanie i planowanie wszystkich aktywnych zadań...");

            // Only is_active is set on the example, and the other fields are nulled so they do not
            // restrict the match.
            ScheduledTasksTable activeExample = new ScheduledTasksTable();
            activeExample.setIs_processing(null);
            activeExample.setScheduled_tasks_parameters(null);
            activeExample.setIs_active(true);
            List<ScheduledTasksTable> allActiveTasks = ScheduledTasksTableDAO.get(activeExample, 0, 0);

            log.info("Liczba znalezionych aktywnych zadań: " + allActiveTasks.size());
            PeriodicTaskResolver periodicTaskResolver = SpringContext.getBean(PeriodicTaskResolver.class);
            for (ScheduledTasksTable task : allActiveTasks) {  //wczytuje z bazy
                AbstractPeriodicTask<? extends AbstractTask> periodicTask = periodicTaskResolver.getInstance(task);
                // false skips writing a key for each task, so at most one key is written, after
                // the loop.
                schedule(periodicTask, false);
            }

            if (invalidateKey) {
                invalidateScheduledTasksKeyInCache();
            }
        }
    }

    /**
     * Metoda odświeża zadanie w kolejce. W tym celu wyszukiwane jest w kolejce zadanie o takim samym id,
     * które następnie jest usuwane, a przekazane zadanie jest dodawane do kolejki.
     */
    public void schedule(AbstractPeriodicTask<? extends AbstractTask> task) {
        schedule(task, true);
    }

    /**
     * Scans the whole queue and removes the first entry with the same id, so the queue keeps at
     * most one entry per id while every insert comes through here.
     */
    private void schedule(AbstractPeriodicTask<? extends AbstractTask> task, boolean invalidateKey) {
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
            return;
        }
        synchronized (tasksQueue) {
            log.info(task.toString() + " - dodaje do kolejki zadań zaplanowanych.");
            //Trzeba bedzie wyszukac zadanie o takim samym id i usunac je
            Iterator<AbstractPeriodicTask<? extends AbstractTask>> it = this.tasksQueue.iterator();
            while (it.hasNext()) {
                AbstractPeriodicTask<? extends AbstractTask> queueTask = it.next();
                if (queueTask.getId().equals(task.getId())) {
                    log.info(task.toString()
                            + " - zadanie jest już w kolejce. Usuwam stare zadanie, dodaje nowe.");
                    it.remove();
                    break;
                }
            }
            if (invalidateKey) {
                invalidateScheduledTasksKeyInCache();
            }
            this.tasksQueue.add(task);
        }
    }

    /**
     * Removes the first queued entry with this id, and publishes a new key even when no entry
     * matched.
     */
    public void delete(Long id) {
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
            return;
        }
        synchronized (tasksQueue) {
            Iterator<AbstractPeriodicTask<? extends AbstractTask>> it = this.tasksQueue.iterator();
            while (it.hasNext()) {
                AbstractPeriodicTask<? extends AbstractTask> queueTask = it.next();
                if (queueTask.getId().equals(id)) {
                    log.info("Usuwam zadanie z kolejki: id=" + id);
                    this.tasksQueue.remove(queueTask);
                    break;
                }
            }
            invalidateScheduledTasksKeyInCache();
        }
    }

    /**
     * Outcome of markTaskExecution, read by the worker loop to choose between running, only
     * rescheduling, or re-queueing after a pause.
     */
    private record MarkTaskExecutionResult(boolean executionRegistered, boolean errorOccurred) {
    }

}
