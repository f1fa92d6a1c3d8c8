/*
 * Unchecked exception thrown when a value cannot be assigned to, or serialized for, a
 * scheduled-task parameter.
 */
package com.valdador.pwfl.administration.scheduledtask.exception;

public class ScheduledTaskParameterNotCompatibleException extends RuntimeException {

	public ScheduledTaskParameterNotCompatibleException(String message) {
		super(message);
	}
}
