/*
 * Enforces a maximum running time for tasks. startMonitoringMaxWorkingTime puts a
 * DelayedCancellation, due at now plus the task's maximum minutes, into a DelayQueue, and
 * stopMonitoringMaxWorkingTime removes it. A worker thread, started only in MASTER mode, takes
 * each entry whose deadline has passed and calls cancelImmediately on its task. At most one entry
 * per task id is queued, and tasks without a maximum are never tracked.
 */
package com.talrarex.util.scheduledTasks;

import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatInstanceParameters;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.maintenance.MaintenanceMode;
import com.valdador.pwfl.util.SpringContext;

import java.util.Iterator;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledTasksWorkingTimeTracker {

	private static final Logger log = LoggerFactory.getLogger(ScheduledTasksWorkingTimeTracker.class);

	/**
	 * Scans and removals are done under this queue's monitor. take itself relies on DelayQueue's
	 * own locking.
	 */
	private final DelayQueue<DelayedCancellation> tasksQueue = new DelayQueue<DelayedCancellation>();
	private final QueueWorker worker;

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
					if (MaintenanceMode.isActive()) {
						Thread.sleep(60000);
						continue;
					}
					log.info("Awaiting for tasks to cancel");
					// Returns only after the deadline passes. An entry removed earlier by
					// stopMonitoringMaxWorkingTime is never returned. The entry is consumed, so
					// each monitoring start sends at most one cancel.
					final DelayedCancellation cancellationTask = tasksQueue.take();
					AbstractTask task = cancellationTask.getTask();
					log.info("Task {} is being executed for too long, sending cancelling signal", task.toString());
					task.cancelImmediately();
				}
			} catch (InterruptedException e) {
				log.error("Interrupted during task queue processing", e);
			} finally {
				log.info("Scheduled task max working time tracker has been stopped");
			}
		}
		
		public void interrupt() {
			thread.interrupt();
		}
	}

	public ScheduledTasksWorkingTimeTracker() {
		worker = new QueueWorker();
		Thread t = new Thread(worker, "ScheduledTask_WorkingTimeTracker");
		worker.thread = t;
		
		if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.MASTER) {
			t.start();
		} else {
			log.info("Tasks monitoring is disabled due to system not running in {} mode", ServerMode.MASTER);
		}
	}
	
	public void shutdown() {
		worker.interrupt();
	}
	
	@Override
	protected void finalize() {
		shutdown();
	}

	public void startMonitoringMaxWorkingTime(final AbstractTask task) {
		TomcatInstanceParameters tomcatInstanceParameters = tomcatService.getTomcatInstanceParameters();
		if(tomcatInstanceParameters.getServerMode() == ServerMode.SLAVE) {
			return;
		}
		
		// An empty Optional means no limit, so nothing is queued and a later stop call finds
		// nothing to remove.
		if (!task.getMaxWorkingMinutes().isPresent()) {
			return;
		}
		
		long maxWorkingMinutes = task.getMaxWorkingMinutes().get();
		
		synchronized (tasksQueue) {
			log.info("Starting max working time monitoring of task {}", task.toString());
			// Only 1 instance of task should be monitored
			for (Iterator<DelayedCancellation> it = tasksQueue.iterator(); it.hasNext();) {
				final DelayedCancellation cancellationTask = it.next();
				if (cancellationTask.getId().equals(task.getId())) {
					log.info(task.toString() + " - task is currently monitored. Reinitializing task monitoring.");
					it.remove();
					break;
				}
			}
			
			// For example, 15 minutes gives 900000 ms, and the deadline becomes now + 900000.
			long maxWorkingMillis = TimeUnit.MINUTES.toMillis(maxWorkingMinutes);
			long workingTimeDeadline = System.currentTimeMillis() + maxWorkingMillis;
			tasksQueue.add(new DelayedCancellation(task.getId(), task, workingTimeDeadline));
		}
	}
	
	public void stopMonitoringMaxWorkingTime(final AbstractTask task) {
		TomcatInstanceParameters tomcatInstanceParameters = tomcatService.getTomcatInstanceParameters();
		if(tomcatInstanceParameters.getServerMode() == ServerMode.SLAVE) {
			return;
		}
		
		synchronized (tasksQueue) {
			for (Iterator<DelayedCancellation> it = tasksQueue.iterator(); it.hasNext();) {
				final DelayedCancellation cancellationTask = it.next();
				// Ids are compared with equals on Object, so a boxed id of a different type, such
				// as Integer versus Long, never matches.
				if (cancellationTask.getId().equals(task.getId())) {
					log.info("Stopping monitoring max working time of task {}", task.toString());
					it.remove();
					break;
				}
			}
		}
	}
	
	/**
	 * Lombok generates getters and a constructor taking id, task and deadline in field order,
	 * matching the call in startMonitoringMaxWorkingTime.
	 */
	@Getter
	@AllArgsConstructor
	private static class DelayedCancellation implements Delayed {
		
		private final Object id;
		
		private final AbstractTask task;
		
		private final long workingTimeDeadline;

		@Override
        public long getDelay(final TimeUnit unit) {
            // The remaining milliseconds until the deadline. The value turns zero or negative once
            // the deadline passes, which is when take can return the entry.
            return unit.convert(
            		workingTimeDeadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(final Delayed o) {
            // Any other Delayed type compares as equal. This queue only ever holds
            // DelayedCancellation.
            if (!(o instanceof DelayedCancellation)) {
            	return 0;
            }
            final DelayedCancellation that = (DelayedCancellation) o;
            // The earlier deadline sorts first. For example, 1000 versus 2000 gives -1, so the
            // task with deadline 1000 is cancelled first.
            if (workingTimeDeadline == that.workingTimeDeadline)
                return 0;
            else if (workingTimeDeadline < that.workingTimeDeadline)
                return -1;
            else 
                return 1;
        }
	}
}
