/*
 * Keeps periodic tasks in a DelayQueue. A single worker thread, started only on a MASTER server,
 * takes each due task, re-queues it for its next run unless it was deleted in the meantime, and
 * hands its inner task to the executor. schedule replaces any queued entry with the same id, so
 * the queue holds at most one entry per id. delete removes the entry and also records the id, so a
 * task the worker has already taken is not re-queued. Scans of the queue and all access to
 * deletedIds happen under the tasksQueue monitor.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.service.PeriodicTaskResolver;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatInstanceParameters;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.maintenance.MaintenanceMode;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.DelayQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledTasksScheduler {

	private static final Logger log = LoggerFactory.getLogger(ScheduledTasksScheduler.class);

	private final TaskExecutorService executor;

	/**
	 * take blocks until the head element's delay has expired.
	 */
	private final DelayQueue<AbstractPeriodicTask<? extends AbstractTask>> tasksQueue = new DelayQueue<AbstractPeriodicTask<? extends AbstractTask>>();
	private final QueueWorker worker;

	// Ids deleted since the worker last started waiting on the queue; guarded by tasksQueue.
	private final Set<Long> deletedIds = new HashSet<Long>();

	private TomcatService tomcatService = SpringContext.getBean(TomcatService.class);

	private class QueueWorker implements Runnable {
		private Thread thread;

		public void run() {
			TomcatInstanceParameters tomcatInstanceParameters = tomcatService.getTomcatInstanceParameters();
			if(tomcatInstanceParameters.getServerMode() == ServerMode.SLAVE) {
				return;
			}

			try {
				while (true) {
					// During maintenance the worker polls every 60 s without taking anything. Due
					// tasks stay queued and run once maintenance ends.
					if (MaintenanceMode.isActive()) {
						Thread.sleep(60000);
						continue;
					}
					log.info("Czekam na zadanie do wykonania...");
					// Cleared before blocking, so only deletions made while this take was pending
					// can veto rescheduling of the task it returns. For example, if delete(7) runs
					// after task 7 is taken but before the lock below, 7 is in the set and the
					// task is not re-queued.
					synchronized (tasksQueue) {
						deletedIds.clear();
					}
					final AbstractPeriodicTask<? extends AbstractTask> task = tasksQueue.take();
					synchronized (tasksQueue) {
						log.info(task.toString() + " - pobrano z kolejki zadań. Obliczam następne uruchomienie i ponownie dodaje do kolejki.");
						// A task is re-added only if it was not deleted and reschedule(true)
						// returns true. The current run still executes either way.
						if (!deletedIds.contains(task.getId()) && task.reschedule(true)) {
							schedule(task);
						}
					}
					// Called outside the lock, so schedule and delete are not held up by it.
					executor.executeTask(task.getTask());
				}
			} catch (InterruptedException e) {
				log.error("Interrupted during task queue processing", e);
			} finally {
				log.info("Kończe prace queueWorkera...");
			}
		}

		public void interrupt() {
			thread.interrupt();
		}
	}

	/**
	 * The thread is always created but started only in MASTER mode.
	 */
	public ScheduledTasksScheduler(final TaskExecutorService executor) {
		this.executor = executor;
		this.worker = new QueueWorker();
		Thread t = new Thread(worker, "ScheduledTask_QueueWorker");
		worker.thread = t;
		
		if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.MASTER) {
			t.start();
		} else {
			log.info("Tasks scheduling is disabled due to system not running in {} mode", ServerMode.MASTER);
		}
	}

	public void shutdown() {
		worker.interrupt();
	}

	@Override
	protected void finalize() {
		shutdown();
	}

	public void scheduleAllActiveTasks() {
		TomcatInstanceParameters tomcatInstanceParameters = tomcatService.getTomcatInstanceParameters();
		if(tomcatInstanceParameters.getServerMode() == ServerMode.SLAVE) {
			return;
		}
		log.info("Wczytywanie i planowanie wszystkich aktywnych zadań...");
		// A query-by-example object with only is_active set to true. is_processing and the
		// parameters are explicitly nulled.
		final ScheduledTasksTable activeExample = new ScheduledTasksTable();
		activeExample.setIs_processing(null);
		activeExample.setScheduled_tasks_parameters(null);
		activeExample.setIs_active(true);
		final List<ScheduledTasksTable> allActiveTasks = ScheduledTasksTableDAO.get(activeExample,0,0);
		log.info("Liczba znalezionych aktywnych zadań: " + allActiveTasks.size());
		final PeriodicTaskResolver periodicTaskResolver = SpringContext.getBean(PeriodicTaskResolver.class);
		for (final ScheduledTasksTable task : allActiveTasks) {
			// Each row becomes a periodic task through the resolver. Because schedule replaces by
			// id, calling this method again does not duplicate queue entries.
			final AbstractPeriodicTask<? extends AbstractTask> periodicTask = periodicTaskResolver.getInstance(task);
			schedule(periodicTask);
		}

	};

	public void schedule(final AbstractPeriodicTask<? extends AbstractTask> task) {
		TomcatInstanceParameters tomcatInstanceParameters = tomcatService.getTomcatInstanceParameters();
		if(tomcatInstanceParameters.getServerMode() == ServerMode.SLAVE) {
			return;
		}

		synchronized (tasksQueue) {
			log.info(task.toString() + " - dodaje do kolejki zadań zaplanowanych.");
			// Scheduling an id cancels an earlier delete of it, so the worker will reschedule it
			// again.
			deletedIds.remove(task.getId());
			//sprawdzam czy tablicy nie ma już zadania o tym id
			for (AbstractPeriodicTask<? extends AbstractTask> queueTask : tasksQueue) {
				if (queueTask.getId().equals(task.getId())) {
					log.info(task.toString() + " - zadanie jest już w kolejce. Usuwam stare zadanie, dodaje nowe.");
					tasksQueue.remove(queueTask);
					break;
				}
			}			
			tasksQueue.add(task);
		}
	}

	public void delete(final Long id) {
		TomcatInstanceParameters tomcatInstanceParameters = tomcatService.getTomcatInstanceParameters();
		if(tomcatInstanceParameters.getServerMode() == ServerMode.SLAVE) {
			return;
		}
		
		synchronized (tasksQueue) {
			// The id is recorded even when it is not in the queue, which covers a task the worker
			// is holding right now.
			deletedIds.add(id);
			for (AbstractPeriodicTask<? extends AbstractTask> queueTask : tasksQueue) {
				if (queueTask.getId().equals(id)) {
					log.info("Usuwam zadanie z kolejki: id=" + id);
					tasksQueue.remove(queueTask);
					break;
				}
			}
		}
	};
}
