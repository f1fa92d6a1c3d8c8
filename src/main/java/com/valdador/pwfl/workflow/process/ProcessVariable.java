package com.valdador.pwfl.workflow.process;

import lombok.Getter;
import lombok.Setter;

/**
 * Initial variable of a process created by a scheduled task, as read from JSON: its name, value
 * and type (string, boolean, long, double or date).
 */
@Getter
@Setter
public class ProcessVariable {

	private String name;
	private String value;
	private String type;
}
