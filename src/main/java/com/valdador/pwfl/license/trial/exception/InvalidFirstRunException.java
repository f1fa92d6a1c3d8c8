/*
 * Unchecked exception that returns its own stored message, using a fixed default text when built
 * without one.
 */
package com.valdador.pwfl.license.trial.exception;

public class InvalidFirstRunException extends RuntimeException {

	String message;

	public InvalidFirstRunException() {
		this.message = "It is not a first run of system on this database instance";
	}

	public InvalidFirstRunException(String message) {
		this.message = message;
	}

	/**
	 * getMessage reads this field; the superclass message stays null.
	 */
	@Override
	public String getMessage() {
		return message;
	}

}
