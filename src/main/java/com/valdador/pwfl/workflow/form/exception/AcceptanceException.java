package com.valdador.pwfl.workflow.form.exception;

/**
 * Zadanie nie moze zostac zaakceptowane (np. nie jest otwarte lub jego weryfikacja nie powiodla sie).
 */
public class AcceptanceException extends Exception {

	private static final long serialVersionUID = 1L;

	public AcceptanceException(String message) {
		super(message);
	}

	public AcceptanceException(String message, Throwable cause) {
		super(message, cause);
	}
}
