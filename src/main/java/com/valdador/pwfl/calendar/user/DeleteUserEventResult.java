package com.valdador.pwfl.calendar.user;

/**
 * Outcome of a request to delete a user calendar event; CANCELLED means the event was left in
 * place.
 */
public enum DeleteUserEventResult {
	/**
	 * Result, when the event was deleted.
	 */
	DELETED,

	/**
	 * Result, when the deletion was cancelled and the event was not deleted.
	 */
	CANCELLED
}
