package com.valdador.pwfl.workflow.form;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Event of a grid: the event name (e.g. SELECT) and the JavaScript run on it.
 */
@Getter
@AllArgsConstructor
public class TableEvent {

	private final String eventName;
	private final String functionName;
}
