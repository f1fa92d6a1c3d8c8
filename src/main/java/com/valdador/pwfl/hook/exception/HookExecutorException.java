/*
 * Unchecked exception whose four constructors pass an optional message and cause straight to
 * RuntimeException, so throwing it needs no throws clause.
 */
package com.valdador.pwfl.hook.exception;

public class HookExecutorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HookExecutorException() {
		super();
	}
	
	public HookExecutorException(String message) {
		super(message);
	}
	
	public HookExecutorException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public HookExecutorException(Throwable cause) {
		super(cause);
	}
}
