package com.valdador.pwfl.hook.exception;

/**
 * Failure a hook reports to its processor. Unchecked: hook callers invoke hooks without
 * declaring it, and the processors catch it (the comments beside them count it among the runtime
 * exceptions a hook may raise).
 */
public class HookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HookException(String message) {
		super(message);
	}

	public HookException(String message, Throwable cause) {
		super(message, cause);
	}
}
