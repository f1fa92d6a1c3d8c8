package com.valdador.pwfl.util.exception;

/**
 * Operacja koliduje z istniejącym stanem (np. obiekt o tej nazwie już istnieje).
 */
public class ConflictException extends ServiceException {

	public ConflictException(String message) {
		super(message);
	}
}
