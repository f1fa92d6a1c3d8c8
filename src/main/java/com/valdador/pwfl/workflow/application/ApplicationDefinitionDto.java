/*
 * Component definition DTO for an Application, built empty or from one via the parent constructor,
 * that also reports a fixed tool-agent class name.
 */
package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.component.ComponentDefinitionDto;

public class ApplicationDefinitionDto extends ComponentDefinitionDto {
	
	/**
	 * Same fully qualified class name for every instance; neither constructor can change it.
	 */
	private final String toolAgent = "com.valdador.pwfl.workflow.application.ApplicationToolAgent";
	
	public ApplicationDefinitionDto() {
		super();
	}

	public ApplicationDefinitionDto(Application application) {
		super(application);
	}
	
	public String getToolAgent() {
		return toolAgent;
	}
	
}
