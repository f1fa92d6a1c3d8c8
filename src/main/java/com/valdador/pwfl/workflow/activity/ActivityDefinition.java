package com.valdador.pwfl.workflow.activity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Activity of a process definition as a form shows it: its definition id and translated name and
 * description.
 */
@Getter
@AllArgsConstructor
public class ActivityDefinition {

	private final String activityDefId;
	private final String name;
	private final String description;
}
