/*
 * A process-wide singleton that owns the scheduled-task machinery. It builds a working-time
 * tracker, an executor that uses it, and a scheduler fed by that executor, in that order. The
 * constructor also reads configured overrides for the startup delay and for history retention. On
 * non-slave servers, init arms a one-shot timer that loads all active tasks after
 * SYSTEM_INIT_DELAY minutes and only then marks the manager initialized. It also starts a daily
 * purge of old history and immediately creates default categories and clears processing flags.
 * shutdown stops all of this, and a later init rebuilds the components.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskHistoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatInstanceParameters;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.util.SpringContext;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledTasksManager {

	private static final Logger log = LoggerFactory.getLogger(ScheduledTasksManager.class);
	public static final String LOGGER_NAME = "ScheduledTask";

	/**
	 * Minutes. Public, static and overwritten by configuration in the constructor. For example, 5
	 * gives a 300000 ms delay.
	 */
	public static int SYSTEM_INIT_DELAY = 5; //min
	/**
	 * Days of execution history kept by dailyCleanup.
	 */
	private static int HISTORY_VALIDITY = 30; //days

	private static ScheduledTasksManager instance = null;

	private ScheduledTasksScheduler scheduler;
	private TaskExecutorService executor;
	private ScheduledTasksWorkingTimeTracker workingTimeTracker;
	private Timer systemStartupTimer;
	private TimerTask systemStartupTimerTask;
	private Timer dailyCleanupTimer;

	private boolean initialized = false;

	/**
	 * Resolved from the Spring context when the instance is built, so the context must be ready
	 * before getInstance is first called.
	 */
	private TomcatService tomcatService = SpringContext.getBean(TomcatService.class);

	/**
	 * Lazy creation, synchronized so that only one instance is ever built.
	 */
	public static synchronized ScheduledTasksManager getInstance() {
		if (instance == null) {
			instance = new ScheduledTasksManager();
		}
		return instance;
	}

	private ScheduledTasksManager() {
		// Static executor settings are loaded before the executor below is constructed.
		TaskExecutorService.readProperties();

		workingTimeTracker = new ScheduledTasksWorkingTimeTracker();
		executor = new TaskExecutorService(workingTimeTracker);
		scheduler = new ScheduledTasksScheduler(executor);

		try {
			// On a NumberFormatException the previous value stays, for example the default of 5
			// minutes, and only an error is logged. Other exceptions propagate out of the
			// constructor and therefore out of getInstance.
			SYSTEM_INIT_DELAY = SystemProperties.getLong(DefinedSystemParameter.SCHEDULEDTASKS_SYSTEM_INIT_DELAY).intValue();
		} catch (NumberFormatException e) {
			log.error("Wartość klucza \"ScheduledTasks.SYSTEM_INIT_DELAY\" w pliku konfiguracyjnym sharka ma nieprawidłową wartość!", e);
		}

		try {
			HISTORY_VALIDITY = SystemProperties.getLong(DefinedSystemParameter.SCHEDULEDTASKS_HISTORY_VALIDITY).intValue();
		} catch (NumberFormatException e) {
			log.error("Wartość klucza \"ScheduledTasks.HISTORY_VALIDITY\" w pliku konfiguracyjnym sharka ma nieprawidłową wartość!", e);
		}
	}

	/**
	 * The cutoff is now minus HISTORY_VALIDITY days at the same time of day. For example, with 30
	 * days, anything recorded before this moment 30 days ago is passed to removeOldEntries. The
	 * returned count is logged.
	 */
	private void dailyCleanup() {
		log.info("Usuwam stare wpisy w tabeli historii wykonywania...");
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -1*HISTORY_VALIDITY);

		int deleted = ScheduledTaskHistoryDAO.removeOldEntries(calendar.getTime());
		log.info("Usunięto " + deleted + " historii wykonywania zadań...");
	}

	public void init() {
		TomcatInstanceParameters tomcatInstanceParameters = tomcatService.getTomcatInstanceParameters();
		// On a slave server nothing is started, and initialized stays false.
		if(tomcatInstanceParameters.getServerMode() == ServerMode.SLAVE) {
			return;
		}

		// A startup timer that exists means that initialization is in progress or done.
		if (!initialized && systemStartupTimer == null) {
			log.info("Initialization of ScheduledTasksManager...");
			try {
				// scheduler is null only after shutdown, so all three components are rebuilt
				// together. On the first init after construction they already exist and are
				// reused.
				if (scheduler == null) {
					workingTimeTracker = new ScheduledTasksWorkingTimeTracker();
					executor = new TaskExecutorService(workingTimeTracker);
					scheduler = new ScheduledTasksScheduler(executor);
				}
				systemStartupTimer = new Timer("ScheduledTasks_Startup");
				// Runs once on the timer thread. It cancels its own timer after loading tasks,
				// which a TimerTask may do. systemStartupTimer is not nulled here, so the guard
				// above keeps rejecting a second init until shutdown.
				systemStartupTimerTask = new TimerTask() {
					public void run() {
						scheduler.scheduleAllActiveTasks();
						systemStartupTimer.cancel();
						initialized = true;
						log.info("Initialization of ScheduledTasksManager done");
					};
				};
				// For example, SYSTEM_INIT_DELAY = 5 delays the task by 300000 ms.
				systemStartupTimer.schedule(systemStartupTimerTask, TimeUnit.MINUTES.toMillis(SYSTEM_INIT_DELAY));

				// Exceptions are caught because an exception escaping a TimerTask kills the Timer
				// thread and stops all later daily runs.
				TimerTask dailyCleanupTask = new TimerTask(){
					public void run() {
						try {
							dailyCleanup();
						} catch (Exception e) {
							log.error("Error during daily cleanup of scheduled task history", e);
						}
					}
				};
				dailyCleanupTimer = new Timer();
				// The first purge happens at the same delay as startup, then every 24 hours at a
				// fixed rate.
				dailyCleanupTimer.scheduleAtFixedRate(dailyCleanupTask, TimeUnit.MINUTES.toMillis(SYSTEM_INIT_DELAY), TimeUnit.DAYS.toMillis(1));
				// These two run at once on the calling thread, before tasks are scheduled. Each
				// one logs its own failure, so neither aborts init.
				initCategories();
				resetProcessingTasks();
				
			} catch (Exception e) {
				// shutdown nulls systemStartupTimer, so a failed init can be retried.
				log.error("Error during  ScheduledTasksManager initialization", e);
				shutdown();
				initialized = false;
			}
		} else {
			log.warn("ScheduledTaskManager is already initialized or initialization is in progress!!!");
		}
	}

	private void initCategories() {
		try {
			ScheduledTaskCategoryDAO.createDefaultCategories();
		} catch(Exception e) {
			log.error("Błąd podczas tworzenia domyślnych kategorii zadań zaplanowanych", e);
		}
	}

	private void resetProcessingTasks() {
		try {
	        ScheduledTasksTableDAO.resetProcessing();	
		} catch(Exception e) {
			log.error("Błąd podczas resetowania statusu \"is_processing\"", e);
		}
	}

	/**
	 * True only once the delayed startup task has run. It stays false during the SYSTEM_INIT_DELAY
	 * wait.
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Scheduler and executor are nulled here but the tracker is not, so getters can return null
	 * after shutdown until a later init rebuilds them.
	 */
	public void shutdown() {
		log.info("Wyłączam mechanizm zadań zaplanowanych...");
		// Nulling this reopens the guard in init so init can run again.
		if (systemStartupTimer != null) {
			systemStartupTimer.cancel();
			systemStartupTimer = null;
		}
		if(systemStartupTimerTask != null) {
			systemStartupTimerTask.cancel();
		}
		if (dailyCleanupTimer != null) {
			dailyCleanupTimer.cancel();
		}
		if (workingTimeTracker != null) {
			workingTimeTracker.shutdown();
		}
		// Nulling the scheduler is what makes init rebuild the components.
		if (scheduler != null) {
			scheduler.shutdown();
			scheduler = null;
		}
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
		initialized = false;
	}

	public ScheduledTasksScheduler getScheduler() {
		return scheduler;
	}

	public TaskExecutorService getExecutor() {
		return executor;
	}

	public ScheduledTasksWorkingTimeTracker getWorkingTimeTracker() {
		return workingTimeTracker;
	}
}
