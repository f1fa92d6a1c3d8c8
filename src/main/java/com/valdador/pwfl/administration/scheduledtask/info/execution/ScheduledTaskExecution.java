/*
 * Handle on one scheduled task run: its current state, and waits bounded by a Duration for the run
 * to start or complete.
 */
package com.valdador.pwfl.administration.scheduledtask.info.execution;

import java.time.Duration;

public interface ScheduledTaskExecution {

	ScheduledTaskState getState();

	boolean awaitTaskStarted(Duration awaitDuration);

	boolean awaitTaskCompleted(Duration awaitDuration);
}
