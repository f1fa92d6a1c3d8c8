/*
 * Runs scheduled tasks in a thread pool while allowing at most one run per task id at a time.
 * executeTask records the task in runningTasks under its id before handing a ScheduledTaskRunnable
 * to the pool. The runnable registers the task with ScheduledTasksWorkingTimeTracker, runs start,
 * then removes the id and unregisters the task. The id-based overloads build a Task or
 * ComponentTask from the stored ScheduledTasksTable row and go through the same path. getTask,
 * cancelTask, getTaskProgress, isTaskRunning and awaitCompletion all look tasks up in
 * runningTasks, so they see a task only while it runs. Start requests are refused on a slave
 * server.
 */
package com.valdador.pwfl.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.AbstractTask;
import com.talrarex.util.scheduledTasks.ComponentTask;
import com.talrarex.util.scheduledTasks.Task;
import com.talrarex.util.scheduledTasks.exception.TaskNotExecutingException;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskStartException;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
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
public class TaskExecutorService {

    /**
     * These defaults are overwritten by init from system properties; when reading a setting throws
     * NumberFormatException, its default here stays in place.
     */
    private static int CORE_POOL_SIZE = 0;
    private static int KEEP_ALIVE_TIME = 30;
    private static int TERMINATION_AWAIT_TIME_MINUTES = 1;
    
    public static final int CANCEL_AWAIT_TIME = 10;

    @Autowired
    private ScheduledTasksWorkingTimeTracker workingTimeTracker;

    @Autowired
    private TomcatService tomcatService;

    @Autowired
    private SystemPropertiesBean systemPropertiesBean;

    /**
     * Maps each task id to its running task and is locked on its own monitor at every access here.
     * An entry exists from executeTask until start returns or throws.
     */
    private final Map<Object, AbstractTask> runningTasks = new HashMap<>();

    private ThreadPoolExecutor threadPoolExecutor;

    @PostConstruct
    private void init() {
        try {
            CORE_POOL_SIZE = systemPropertiesBean.getLong(DefinedSystemParameter.SCHEDULEDTASKS_CORE_POOL_SIZE).intValue();
        } catch (NumberFormatException e) {
            log.error("Wartość klucza \"ScheduledTasks.CORE_POOL_SIZE\" ma nieprawidłową wartość!", e);
        }

        try {
            KEEP_ALIVE_TIME = systemPropertiesBean.getLong(DefinedSystemParameter.SCHEDULEDTASKS_KEEP_ALIVE_TIME).intValue();
        } catch (NumberFormatException e) {
            log.error("Wartość klucza \"ScheduledTasks.KEEP_ALIVE_TIME\" ma nieprawidłową wartość!", e);
        }

        try {
            TERMINATION_AWAIT_TIME_MINUTES = systemPropertiesBean.getLong(DefinedSystemParameter.SCHEDULEDTASKS_TERMINATION_AWAIT_TIME).intValue();
        } catch (NumberFormatException e) {
            log.error("Wartość klucza \"ScheduledTasks.TERMINATION_AWAIT_TIME\" ma nieprawidłową wartość!", e);
        }

        // With a SynchronousQueue and a maximum of Integer.MAX_VALUE, each submission goes
        // straight to an idle thread or to a new one, so tasks never wait in a queue. Threads
        // beyond CORE_POOL_SIZE end after KEEP_ALIVE_TIME idle seconds.
        threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, Integer.MAX_VALUE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, new SynchronousQueue<>()) {

            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                if (r instanceof ScheduledTaskRunnable) {
                    // Names the worker after the task while it runs, so thread dumps and logs show
                    // which task holds the thread; afterExecute resets the name when the thread
                    // goes back to the pool.
                    t.setName(((ScheduledTaskRunnable) r).getTask().toString());
                }
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                if (r instanceof ScheduledTaskRunnable) {
                    Thread.currentThread().setName("scheduledtask-idle");
                }
            }

        };
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts running workers, and awaitTermination waits at most
        // TERMINATION_AWAIT_TIME_MINUTES; shutdown then continues whether or not every worker has
        // ended.
        threadPoolExecutor.shutdownNow();
        
        try {
            threadPoolExecutor.awaitTermination(TERMINATION_AWAIT_TIME_MINUTES, TimeUnit.MINUTES);
            
        } catch (InterruptedException e) {
            log.error("Error during waiting for termination", e);
        }
    }

    public boolean executeTask(AbstractTask task) {
        // Nie wykonujemy na slaveie.
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) return false;
        
        if (task == null) {
            throw new NullPointerException("Task is null");
        }

        synchronized (runningTasks) {
            // The check and the put happen under one lock, so of two concurrent calls with the
            // same id only the first gets true, and the second returns false while the first run
            // is in progress.
            if (runningTasks.containsKey(task.getId())) {
                log.info("Zadanie zaplanowane {} jest aktualnie wykonywane.", task);
                return false;
            }

            log.info("{} - wykonuje zadanie zaplanowane.", task);
            // The id is recorded before the pool runs the wrapper, so getTask and isTaskRunning
            // already see the task before start is called.
            runningTasks.put(task.getId(), task);

            ScheduledTaskRunnable wrapper = new ScheduledTaskRunnable(task);
            threadPoolExecutor.execute(wrapper);
            return true;
        }

    }

    @Getter
    @RequiredArgsConstructor
    private class ScheduledTaskRunnable implements Runnable {
        private final AbstractTask task;

        @Override
        public void run() {
            // Monitoring starts on the worker thread, so the deadline counts from when the task
            // actually begins running.
            workingTimeTracker.startMonitoringMaxWorkingTime(task);
            try {
                task.start();
            } finally {
                // The id is removed once start() returns or throws, which lets the same id be
                // executed again.
                synchronized (runningTasks) {
                    runningTasks.remove(task.getId());
                }
                // The tracker entry is removed after the id is freed, and both steps happen even
                // when start throws.
                workingTimeTracker.stopMonitoringMaxWorkingTime(task);
            }
        }

    }

    //<editor-fold desc="Tworzenie zadań" defaultstate="collapsed">
    public boolean executeTask(Long id) {
        // Nie wykonujemy na slaveie
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) return false;
        
        // A task whose id the helper reports as a component is wrapped as a ComponentTask, and any
        // other as a Task; both carry the stored maximum working minutes.
        ScheduledTaskHelper taskHelper = SpringContext.getBean(ScheduledTaskHelper.class);
        ScheduledTasksTable entity = ScheduledTasksTableDAO.get(id);

        Task task;
        if (taskHelper.isComponent(id)) {
            task = new ComponentTask(id, entity.getMaxWorkingMinutes());
        } else {
            task = new Task(id, entity.getMaxWorkingMinutes());
        }
        // Returns false on a slave or when a run with this id is still in progress.
        return executeTask(task);
    }

    public Task scheduleAndGetTask(Long id) {
        // Na slaveie zgłaszamy wyjątek
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
            throw new ScheduledTaskStartException(String.format("Zadanie zaplanowane o id %s nie mogło zostać uruchomione,"
                    + "ponieważ mechanizm zadań zaplanowanych jest wyłączony na tym systemie.", id));
        }

        ScheduledTaskHelper taskHelper = SpringContext.getBean(ScheduledTaskHelper.class);
        ScheduledTasksTable entity = ScheduledTasksTableDAO.get(id);

        Task task;
        if (taskHelper.isComponent(id)) {
            task = new ComponentTask(id, entity.getMaxWorkingMinutes());
        } else {
            task = new Task(id, entity.getMaxWorkingMinutes());
        }
        
        // Unlike the other overloads, this one reports a refused start by throwing, so a returned
        // task has always been submitted.
        boolean success = executeTask(task);
        if (!success) {
            throw new ScheduledTaskStartException(String.format("Zadanie zaplanowane o id %s nie mogło zostać uruchomione, "
                    + "ponieważ jego poprzednie uruchomienie nie zostało jeszcze ukończone.", id));
        }

        return task;
    }

    public boolean executeTask(Long id, long period, TimeUnit unit) {
        // Nie wykonujemy na slaveie
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) return false;
        
        ScheduledTaskHelper taskHelper = SpringContext.getBean(ScheduledTaskHelper.class);

        ScheduledTasksTable entity = ScheduledTasksTableDAO.get(id);

        Task task;
        if (taskHelper.isComponent(id)) {
            task = new ComponentTask(id, entity.getMaxWorkingMinutes());
        } else {
            task = new Task(id, entity.getMaxWorkingMinutes());
        }

        boolean success = executeTask(task);
        if (success) {
            // After a successful submission, the result is whatever the task reports from
            // isRunning for the given period and unit.
            return task.isRunning(period, unit);
        } else {
            return false;
        }
    }
    //</editor-fold>

    public AbstractTask getTask(Object id) {
        synchronized (runningTasks) {
            // Null when no run with this id is in progress, including after a run has finished.
            return runningTasks.get(id);
        }
    }

    public boolean cancelTask(Object id) throws TaskNotExecutingException {
        AbstractTask task = getTask(id);
        // Only a task currently held in runningTasks can be cancelled; any other id gets
        // TaskNotExecutingException.
        if (task == null) {
            throw new TaskNotExecutingException();
        } else {
            return task.cancel();
        }
    }

    public Double getTaskProgress(Object id) throws TaskNotExecutingException {
        AbstractTask task = getTask(id);
        if (task == null) {
            // A task that is not running yields null here instead of an exception.
            return null;
        } else {
            return task.getProgress();
        }
    }

    public Boolean isTaskRunning(Object id) {
        return getTask(id) != null;
    }

    public boolean awaitCompletion(Long id, long time, TimeUnit unit) {
        AbstractTask task = getTask(id);
        if (task == null) {
            // An id with no running task counts as already complete, so the call returns true at
            // once without waiting.
            return true;
        } else {
            return task.awaitCompletion(time, unit);
        }
    }
}
