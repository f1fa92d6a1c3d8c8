package com.talrarex.servlet.scheduledTasks.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Zadanie zaplanowane wraz z opisem z adnotacji {@link com.talrarex.util.scheduledTasks.annotation.AdvancedTask}.
 */
@Getter
@Setter
public class ScheduledTaskDTO {

	private String className;

	private String methodName;

	private List<ScheduledTaskParameterDTO> parameters;

	private String annotationName;

	private String annotationDesc;

	private String category;

	private Boolean cancelable;

	/** czy klasa zadania jest dostepna */
	private boolean available = true;
}
