/*
 * Unchecked exception base whose subclasses supply a translated message alongside the default one.
 */
package com.valdador.pwfl.web.exception;

public abstract class TranslatedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TranslatedException(String defaultMessage) {
		super(defaultMessage);
	}

	abstract public String getMessageTranslated();
}
