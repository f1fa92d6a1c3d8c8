package com.valdador.pwfl.workflow.form.exception;

/**
 * Nieoczekiwany blad podczas weryfikowania zadania przed akceptacja.
 */
public class UnexpectedAcceptanceVerificationException extends AcceptanceException {

	private static final long serialVersionUID = 1L;

	public UnexpectedAcceptanceVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
