package com.valdador.pwfl.workflow.activity;

/**
 * A group of a user's activities shown as one list: its value (request parameter) and its path
 * (URL segment).
 */
public interface UserActivityState {

	String getValue();

	String getPath();
}
