package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.exception.TaskNotExecutingException;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zarządza wykonywaniem zadań {@link AbstractTask}. Za każdym razem, kiedy
 * chcesz uruchomić zadanie musisz przekazać je do metody
 * {@link #executeTask(AbstractTask)}. Zadanie zostanie wykonane, chyba że: -
 * Aktualnie zadanie o tym samym id jest wykonywane - Maszyna działa w trybie
 * SLAVE. Po więcej zobacz odpowiednie metody.
 * 
 * Żeby anulować zadanie, należy użyć metody cancelTask().
 * 
 * Wpływ na działanie klasy mają niektóre parametry systemowe (takie jak
 * 'ScheduledTasks.CORE_POOL_SIZE'). Zobacz {@link #readProperties()}.
 */
public class TaskExecutorService extends ThreadPoolExecutor {
	/** Liczba wątków utrzymywanych w puli nawet gdy są bezczynne. */
	private static int CORE_POOL_SIZE = 0;

	/**
	 * Czas, po którym bezczynny wątek ponad CORE_POOL_SIZE zostaje zakończony.
	 */
	private static int KEEP_ALIVE_TIME = 30; //seconds

	/**
	 * Upper bound, in minutes, that shutdown() waits for worker threads to end after interrupting
	 * them.
	 */
	private static int TERMINATION_AWAIT_TIME = 1; // minutes

	/**
	 * Public constant; no code in this class reads it.
	 */
	public static final int CANCEL_AWAIT_TIME = 10;

	private static final Logger log = LoggerFactory
			.getLogger(TaskExecutorService.class);

	/** Zadania aktualnie wykonywane. Task.id -> AbstractTask */
	private final Map<Object, AbstractTask> runningTasks = new HashMap<Object, AbstractTask>();

	/**
	 * Tracker, który śledzi maksymalny czas wykonania zadań.
	 */
	private final ScheduledTasksWorkingTimeTracker workingTimeTracker;

	private TomcatService tomcatService = SpringContext.getBean(TomcatService.class);

	private class TaskWorker implements Runnable {
		private final AbstractTask task;

		public TaskWorker(AbstractTask task) {
			this.task = task;
		}

		/**
		 * The task is removed from runningTasks when start() ends, whether it returns normally or
		 * throws.
		 */
		public void run() {
			workingTimeTracker.startMonitoringMaxWorkingTime(task);
			try {
				task.start();
			} finally {
				synchronized (runningTasks) {
					runningTasks.remove(task.getId());
				}
				// The tracker is stopped in finally so monitoring ends even when start() throws.
				workingTimeTracker.stopMonitoringMaxWorkingTime(task);
			}
		}

		public AbstractTask getTask() {
			return task;
		}
	}

	/**
	 * @param workingTimeTracker
	 *            tracker czasu wykonania (nie może być null).
	 */
	public TaskExecutorService(ScheduledTasksWorkingTimeTracker workingTimeTracker) {
		// With a SynchronousQueue nothing is buffered and the maximum pool size is unbounded, so
		// every accepted task gets a thread at once. Pool sizes are read only here, so
		// readProperties() must run before construction to take effect.
		super(CORE_POOL_SIZE, Integer.MAX_VALUE, KEEP_ALIVE_TIME,
				TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		this.workingTimeTracker = workingTimeTracker;
	}
	
	@Override
	public void shutdown() {
		// Overrides the graceful shutdown: running workers are interrupted at once, then the
		// caller blocks up to TERMINATION_AWAIT_TIME minutes.
		shutdownNow();
		try {
			awaitTermination(TERMINATION_AWAIT_TIME, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			// The interrupt status is restored so the caller can see it.
			log.error("Error during waiting for termination!!!");
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	protected void finalize() {
		shutdown();
	}

	/**
	 * Odczytuje parametry z ustawień systemowych.
	 */
	public static void readProperties() {
		// Each property is read in its own try, so one malformed value keeps its previous setting
		// without blocking the others.
		try {
			CORE_POOL_SIZE = SystemProperties
					.getLong(DefinedSystemParameter.SCHEDULEDTASKS_CORE_POOL_SIZE)
					.intValue();
		} catch (NumberFormatException e) {
			log.error("Wartość klucza \"ScheduledTasks.CORE_POOL_SIZE\" ma nieprawidłową wartość!", e);
		}

		try {
			KEEP_ALIVE_TIME = SystemProperties
					.getLong(DefinedSystemParameter.SCHEDULEDTASKS_KEEP_ALIVE_TIME)
					.intValue();
		} catch (NumberFormatException e) {
			log.error("Wartość klucza \"ScheduledTasks.KEEP_ALIVE_TIME\" ma nieprawidłową wartość!", e);
		}
		
		try {
			TERMINATION_AWAIT_TIME = SystemProperties
					.getLong(DefinedSystemParameter.SCHEDULEDTASKS_TERMINATION_AWAIT_TIME)
					.intValue();
		} catch (NumberFormatException e) {
			log.error("Wartość klucza \"ScheduledTasks.TERMINATION_AWAIT_TIME\" ma nieprawidłową wartość!", e);
		}
	}

	/**
	 * Wykona zadanie <code>task</code>, chyba że
	 * <ul>
	 * <li>Zadanie o tym samym id jest aktualnie wykonywane</li>
	 * <li>Maszyna działa w trybie SLAVE</li>
	 * </ul>
	 * 
	 * @param task
	 *            zadanie. Nie może być <code>null</code>.
	 * @return <code>true</code> jesli zadnie zostało wykonane, lub
	 *         <code>false</code> - w przeciwnym wypadku.
	 */
	public boolean executeTask(AbstractTask task) {
		// The SLAVE check comes before the null check, so a null task on a SLAVE node returns
		// false instead of throwing.
		if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
			return false;
		}
		if (task == null)
			throw new NullPointerException();
		// Checking the id and registering it happen under one lock, so two callers with the same
		// id cannot both start it.
		synchronized (runningTasks) {
			if (!runningTasks.containsKey(task.getId())) {
				log.info(task.toString() + " - wykonuje zadanie zaplanowane.");
				runningTasks.put(task.getId(), task);
				TaskWorker wrapper = new TaskWorker(task);
				// Runs while holding the runningTasks lock; the worker's removal waits until this
				// method releases it.
				execute(wrapper);
				return true;
			} else {
				log.info("Zadanie zaplanowane " + task.toString()
						+ " jest aktualnie wykonywane.");
				return false;
			}
		}
	}

	/**
	 * 
	 * Tworzy klasę zadania dla danego identyfikatora zadania zaplanowanego i
	 * wykonuje je.
	 * 
	 * @param id 
	 * 			identyfikator zadania zaplanowanego
	 * @return
	 * <code>true</code> jesli zadnie zostało wykonane, lub
	 * <code>false</code> - w przeciwnym wypadku.
	 */
	public boolean executeTask(Long id) {
		// Builds a ComponentTask or a Task depending on taskHelper.isComponent, with the entity's
		// max working minutes.
		if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
			return false;
		}
		ScheduledTaskHelper taskHelper = SpringContext.getBean(ScheduledTaskHelper.class);
		ScheduledTasksTable entity = ScheduledTasksTableDAO.get(id);
		Task task;
		if(taskHelper.isComponent(id)) {
			task = new ComponentTask(id, entity.getMaxWorkingMinutes());
		} else {
			task = new Task(id, entity.getMaxWorkingMinutes());
		}
		return executeTask(task);
	}

    /**
     * Like executeTask(Long), but reports failure by throwing ScheduledTaskStartException. It
     * throws for a SLAVE node and for an id that is already running, and otherwise returns the
     * started task.
     */
    public Task scheduleAndGetTask(Long id) {
        if (tomcatService.getTomcatInstanceParameters()
                .getServerMode() == ServerMode.SLAVE) {
            throw new ScheduledTaskStartException(String.format(
                    "Zadanie zaplanowane o id %s nie mogło zostać uruchomione,"
                            + "ponieważ mechanizm zadań zaplanowanych jest wyłączony na tym systemie.",
                    id));
        }
        ScheduledTaskHelper taskHelper
                = SpringContext.getBean(ScheduledTaskHelper.class);
        ScheduledTasksTable entity = ScheduledTasksTableDAO.get(id);
        Task task;
        if (taskHelper.isComponent(id)) {
            task = new ComponentTask(id, entity.getMaxWorkingMinutes());
        } else {
            task = new Task(id, entity.getMaxWorkingMinutes());
        }
        boolean success = executeTask(task);
        if (!success) {
            throw new ScheduledTaskStartException(String.format(
                    "Zadanie zaplanowane o id %s nie mogło zostać uruchomione, "
                            + "ponieważ jego poprzednie uruchomienie nie zostało jeszcze ukończone.",
                    id));
        } else {
            return task;
        }
    }

	/**
	 * Wykonuje zadanie o podanym identyfikatorze, a następnie zwraca wynik
	 * task.isRunning(period, unit).
	 * 
	 * Zobacz więcej w {@link #executeTask(AbstractTask)}.
	 * 
	 * @param id {@link Task#getId()}
	 * @param period ile czekać na wynik task.isRunning()
	 * @param unit jednostka czasu dla <code>period</code>
	 * @return <code>false</code> jeśli zadanie nie zostało wykonane, w przeciwnym
	 *         wypadku wynik task.isRunning(period, unit).
	 */
	public boolean executeTask(Long id, long period, TimeUnit unit) {
		if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
			return false;
		}
		
		ScheduledTaskHelper taskHelper = SpringContext.getBean(ScheduledTaskHelper.class);
		ScheduledTasksTable entity = ScheduledTasksTableDAO.get(id);
		Task task;
		if(taskHelper.isComponent(id)) {
			task = new ComponentTask(id, entity.getMaxWorkingMinutes());
		} else {
			task = new Task(id, entity.getMaxWorkingMinutes());
		}
		boolean success = executeTask(task);

		if (success) {
			// Only a task that was accepted is polled; the wait of period in unit applies after
			// submission.
			return task.isRunning(period, unit);
		}
		return false;
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		// Names the pool thread after the task for the duration of the run; afterExecute resets
		// it.
		if (r instanceof TaskWorker) {
			t.setName(((TaskWorker) r).getTask().toString());
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		if (r instanceof TaskWorker) {
			Thread.currentThread().setName("scheduledtask-idle");
		}
	}

	/**
	 * 
	 * @param id
	 * @return null jeśli zadanie nie jest uruchomione, w przeciwnym wypadku
	 *         zadanie.
	 */
	public AbstractTask getTask(Object id) {
		AbstractTask task;
		// Reads under the same lock used for registration, since HashMap is not thread-safe.
		synchronized (runningTasks) {
			task = runningTasks.get(id);
		}
		return task;
	}

	/**
	 * Anuluje zadanie.
	 * 
	 * @param id
	 * @return zobacz {@link AbstractTask#cancel()}
	 * @throws TaskNotExecutingException jesli zadanie nie jest w toku.
	 */
	public boolean cancelTask(Object id) throws TaskNotExecutingException {
		AbstractTask task = getTask(id);
		// A task that has finished or was never started both count as not executing.
		if (task == null) throw new TaskNotExecutingException();
		return task.cancel();
	}
	/**
	 * 
	 * @param id
	 * @return
	 * 	<ul>
	 * 		<li>Jesli zadanie nie istnieje - <code>null</code>.</li>
	 * 		<li>- w przeciwnym razie procent, który zwraca zadanie.</li>
	 * 	</ul>
	 */
	public Double getTaskProgress(Object id)
			throws TaskNotExecutingException {
		AbstractTask task = getTask(id);
		// Unlike cancelTask, an unknown id yields null rather than an exception.
		if (task == null) return null;
		return task.getProgress();
	}
	
	/**
	 * 
	 * @param id
	 * @return <code>false</code> jesli zadanie nie istnieje lub nie jest w toku.
	 */
	public Boolean isTaskRunning(Object id) {
		return getTask(id) != null;
	}
	
	/**
	 * 
	 * @param id
	 * @see AbstractTask#awaitCompletion(long, TimeUnit)
	 * @return <code>true</code>, jesli zadanie nie istnieje lub zakończone.
	 */
	public boolean awaitCompletion(Long id, long time,
			TimeUnit unit) {
		AbstractTask task = getTask(id);
		// A missing id counts as completed, so a task that finished before this call returns true
		// at once.
		if (task == null) return true;
		return task.awaitCompletion(time, unit);
	}
}
