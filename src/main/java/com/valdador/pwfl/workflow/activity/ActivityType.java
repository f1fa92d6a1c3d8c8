package com.valdador.pwfl.workflow.activity;

import lombok.Data;

/**
 * An activity definition of a process: its name and id.
 */
@Data
public class ActivityType {

	private final String name;
	private final String id;
}
