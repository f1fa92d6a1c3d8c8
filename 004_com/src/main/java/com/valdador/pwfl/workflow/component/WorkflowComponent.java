package com.valdador.pwfl.workflow.component;

/**
 * A component of the workflow (action, validator, application, data chooser, ...) kept by the
 * {@link WorkflowComponentRegistry} under its id.
 */
public interface WorkflowComponent {

	String getId();

	void setDeprecated(boolean deprecated);

	void setComponentReplacement(String componentReplacement);
}
