package com.valdador.pwfl.util.exception;

/**
 * Pozostałych zadań użytkownika nie udało się przekazać.
 */
public class CouldNotTransferOtherActivitiesException extends ServiceException {

	public CouldNotTransferOtherActivitiesException(String message, Throwable cause) {
		super(message, cause);
	}
}
