package com.valdador.pwfl.util.exception;

/**
 * Szukany obiekt nie istnieje.
 */
public class NotFoundException extends ServiceException {

	public NotFoundException(String message) {
		super(message);
	}
}
