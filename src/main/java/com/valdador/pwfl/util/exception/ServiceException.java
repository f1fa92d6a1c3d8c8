/*
 * Unchecked base for these service errors, whose message is meant for the user; subclasses choose
 * which of these constructors they expose.
 */
package com.valdador.pwfl.util.exception;

/**
 * Błąd usługi; komunikat jest przeznaczony dla użytkownika.
 */
public class ServiceException extends RuntimeException {

	public ServiceException() {
	}

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
