/*
 * Wraps a Task to report its state as a ScheduledTaskState and to wait for it to start or to
 * finish. Waiting for completion shares one overall time budget between the two waits.
 */
package com.valdador.pwfl.administration.scheduledtask.info.execution;

import com.talrarex.util.scheduledTasks.Task;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ScheduledTaskExecutionImpl implements ScheduledTaskExecution {
	
	private Task task;

	@Override
	public ScheduledTaskState getState() {
		return ScheduledTaskState.getByStateId(task.getState());
	}

	@Override
	public boolean awaitTaskStarted(Duration awaitDuration) {
		long millis = awaitDuration.toMillis();
		return task.awaitStarted(millis, TimeUnit.MILLISECONDS);
	}

	@Override
	public boolean awaitTaskCompleted(Duration awaitDuration) {
		Instant startInstant = Instant.now();
		boolean taskStarted = awaitTaskStarted(awaitDuration);
		Instant endInstant = Instant.now();
		
		// If the task did not start within the budget, this returns false without waiting for
		// completion.
		if (!taskStarted) {
			return false;
		}
		
		// Time spent waiting to start is subtracted so the total wait stays within awaitDuration.
		// For example, a 10 s budget where starting took 3 s leaves 7 s for completion.
		Duration taskStartDuration = Duration.between(startInstant, endInstant);
		Duration awaitCompletionDuration = awaitDuration.minus(taskStartDuration);
		
		long millis = awaitCompletionDuration.toMillis();
		return task.awaitCompletion(millis, TimeUnit.MILLISECONDS);
	}
}
