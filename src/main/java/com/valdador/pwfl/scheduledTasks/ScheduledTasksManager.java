/*
 * Owns the startup and housekeeping of scheduled tasks on a non-SLAVE node. init reads the startup
 * delay and history retention from system parameters, falling back to 5 minutes and 30 days. It
 * then starts a timer that keeps trying to load all active tasks into ScheduledTasksScheduler
 * until one attempt succeeds, and only that success sets the initialized flag the scheduler checks
 * before synchronizing. A second timer deletes execution history older than the retention period
 * once a day. Default categories and processing flags are handled right away on the init thread.
 * shutdown cancels whatever timers exist.
 */
package com.valdador.pwfl.scheduledTasks;

import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskHistoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatInstanceParameters;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
@Slf4j
public class ScheduledTasksManager {

    public static final String LOGGER_NAME = "ScheduledTask";
    /**
     * Period between startup attempts after the first one fails.
     */
    private static final long SCHEDULED_TASK_STARTUP_ATTEMPT_DELAY_SECONDS = 30;
    /**
     * Set by the constructor, so getInstance returns null until Spring has built the bean.
     */
    private static ScheduledTasksManager INSTANCE = null;
    /**
     * Number of days of execution history kept by dailyCleanup; init overwrites the default.
     */
    private int historyValidity = 30;

    @Getter
    @Autowired
    private ScheduledTasksScheduler scheduler;

    @Getter
    @Autowired
    private TaskExecutorService executor;

    @Getter
    @Autowired
    private ScheduledTasksWorkingTimeTracker workingTimeTracker;

    @Autowired
    private SystemPropertiesBean systemPropertiesBean;
    @Autowired
    private TomcatService tomcatService;
    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * A non-null value means initialization has started, which is why init checks it alongside
     * initialized.
     */
    private Timer systemStartupTimer;
    private TimerTask systemStartupTimerTask;

    private Timer dailyCleanupTimer;

    /**
     * Becomes true only inside the startup timer task after scheduleAllActiveTasks succeeds, and
     * false again on shutdown or an init failure.
     */
    @Getter
    private boolean initialized = false;


    public ScheduledTasksManager() {
        // A second construction in the same class loader fails here with IllegalArgumentException,
        // which keeps the static instance unique.
        Assert.isNull(INSTANCE, "ScheduledTasksManager already initialized");
        INSTANCE = this;
    }

    public static ScheduledTasksManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs once after injection and returns early on SLAVE nodes before any timer exists, so
     * initialized stays false there.
     */
    @PostConstruct
    public void init() {
        int systemInitDelayMinutes;
        try {
            // The long parameter is narrowed to int minutes, and a malformed value falls back to 5
            // minutes.
            systemInitDelayMinutes = systemPropertiesBean.getLong(DefinedSystemParameter.SCHEDULEDTASKS_SYSTEM_INIT_DELAY) .intValue();
        } catch (NumberFormatException e) {
            log.error("Wartość klucza \"ScheduledTasks.SYSTEM_INIT_DELAY\" w pliku konfiguracyjnym sharka ma nieprawidłową wartość!", e);
            systemInitDelayMinutes = 5;
        }
        try {
           historyValidity = systemPropertiesBean.getLong(DefinedSystemParameter.SCHEDULEDTASKS_HISTORY_VALIDITY)
                    .intValue();
        } catch (NumberFormatException e) {
            log.error("Wartość klucza \"ScheduledTasks.HISTORY_VALIDITY\" w pliku konfiguracyjnym sharka ma nieprawidłową wartość!", e);
            historyValidity = 30;
        }

        TomcatInstanceParameters tomcatInstanceParameters = tomcatService.getTomcatInstanceParameters();
        // On a SLAVE node no timers are created, so shutdown finds them null and skips them.
        if (tomcatInstanceParameters.getServerMode() == ServerMode.SLAVE) {
            return;
        }

        // Guards against a second init on the same bean (Spring's and the start's): once the startup
        // timer exists, initialization is in progress or done.
        if (initialized || systemStartupTimer != null) {
            log.warn("ScheduledTaskManager is already initialized or initialization is in progress!!!");
            return;
        }

        log.info("Initialization of ScheduledTasksManager...");

        try {
            systemStartupTimer = new Timer("ScheduledTasks_Startup");
            systemStartupTimerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // false means the scheduler does not publish a new invalidation key while
                        // it fills its queue at startup.
                        scheduler.scheduleAllActiveTasks(false);
                        // Cancelling from inside the task lets this run finish but stops all later
                        // runs, so a success ends the retries.
                        systemStartupTimer.cancel();
                        initialized = true;
                        log.info("Initialization of ScheduledTasksManager done");
                    } catch (Exception e) {
                        log.warn("Could not initialize scheduled task scheduler queue, retrying in {} seconds",
                                SCHEDULED_TASK_STARTUP_ATTEMPT_DELAY_SECONDS, e);
                    }
                }
            };
            // The first attempt runs after the configured delay and later ones follow every 30
            // seconds with a fixed delay; with a 5-minute delay, attempts come at 5:00, 5:30, 6:00
            // and so on until one succeeds.
            systemStartupTimer.schedule(systemStartupTimerTask,
                    TimeUnit.MINUTES.toMillis(systemInitDelayMinutes),
                    TimeUnit.SECONDS.toMillis(SCHEDULED_TASK_STARTUP_ATTEMPT_DELAY_SECONDS)
            );

            final TimerTask dailyCleanupTask = new TimerTask() {  // usuwanie starych wpisów w historii uruchamiania zadań
                public void run() {
                    dailyCleanup();
                }
            };
            dailyCleanupTimer = new Timer();
            // Cleanup first runs after the same startup delay and then every 24 hours at a fixed
            // rate, on its own non-daemon timer thread.
            dailyCleanupTimer.scheduleAtFixedRate(
                    dailyCleanupTask,
                    TimeUnit.MINUTES.toMillis(systemInitDelayMinutes),
                    TimeUnit.DAYS.toMillis(1)
            );

            // These run immediately on the init thread, while task scheduling waits for the
            // startup delay.
            initCategories();
            resetProcessingTasks();
        } catch (Exception e) {
            log.error("Error during  ScheduledTasksManager initialization", e);
            shutdown();
            initialized = false;
        }
    }

    /**
     * Each null check lets this run after an early return from init or a partial init; cancelling
     * the task as well as its timer stops a run that is already queued.
     */
    @PreDestroy
    public void shutdown() {
        log.info("Wyłączam mechanizm zadań zaplanowanych...");
        if (systemStartupTimer != null) {
            systemStartupTimer.cancel();
        }
        if (systemStartupTimerTask != null) {
            systemStartupTimerTask.cancel();
        }
        if (dailyCleanupTimer != null) {
            dailyCleanupTimer.cancel();
        }
        initialized = false;
    }

    /**
     * Catches every exception, because an exception escaping a TimerTask would end the Timer
     * thread and stop all later daily runs.
     */
    private void dailyCleanup() {
        log.info("Usuwam stare wpisy w tabeli historii wykonywania...");
        try {
            // data wyliczana dla obecnej godziny i minuty oraz daty minus N dni
            Calendar calendar = Calendar.getInstance();
            // With historyValidity 30, the cutoff is the current time minus 30 days, and entries
            // older than it are removed.
            calendar.add(Calendar.DAY_OF_MONTH, -1 * historyValidity);
            int deleted = ScheduledTaskHistoryDAO.removeOldEntries(calendar.getTime());
            log.info("Usunięto {} historii wykonywania zadań...", deleted);
        } catch (Exception e) {
            log.warn("Wystąpił błąd podczas usuwania starych wpisów historii wykonywania zadań zaplanowanych", e);
        }
    }

    /**
     * A failure is only logged, so init goes on to reset the processing flags and does not fail.
     */
    private void initCategories() {
        try {
            ScheduledTaskCategoryDAO.createDefaultCategories();
        } catch (Exception e) {
            log.error("Błąd podczas tworzenia domyślnych kategorii zadań zaplanowanych", e);
        }
    }

    /**
     * Clears processing flags left in the table, with errors logged but not propagated.
     */
    private void resetProcessingTasks() {
        try {
            ScheduledTasksTableDAO.resetProcessing();
        } catch (Exception e) {
            log.error("Błąd podczas resetowania statusu \"is_processing\"", e);
        }
    }

}
