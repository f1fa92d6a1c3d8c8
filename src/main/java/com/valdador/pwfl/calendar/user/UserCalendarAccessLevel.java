package com.valdador.pwfl.calendar.user;

/**
 * Users can have different access levels to user calendars.
 * The access level defines what actions a given user can perform on a user calendar.
 */
public enum UserCalendarAccessLevel {
	/**
	 * User does not have any access to the user calendar.
	 */
	NONE,


	/**
	 * User is the owner of the user calendar.
	 */
	OWNED,

	/**
	 * User has a "view only" access level to the user calendar.
	 */
	VIEW_ONLY,

	/**
	 * User has a "add events" access level to the user calendar.
	 */
	ADD_EVENTS;
}
