package com.valdador.pwfl.util.exception;

import lombok.Getter;

/**
 * Wymagane pole nie zostało wypełnione.
 */
@Getter
public class EmptyPropertyException extends ServiceException {

	/**
	 * Nazwa pustego pola, jeśli podana.
	 */
	private final String property;

	public EmptyPropertyException(String message) {
		this(null, message);
	}

	public EmptyPropertyException(String property, String message) {
		super(message);
		this.property = property;
	}
}
