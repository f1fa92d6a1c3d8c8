package com.talrarex.util.scheduledTasks.exception;

/**
 * Zadanie zaplanowane nie jest w tej chwili wykonywane.
 */
public class TaskNotExecutingException extends Exception {

	private static final long serialVersionUID = 1L;

	public TaskNotExecutingException() {
		super("Zadanie nie jest wykonywane");
	}
}
