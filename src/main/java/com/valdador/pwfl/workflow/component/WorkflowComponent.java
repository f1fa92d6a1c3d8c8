package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.component.ComponentSource;

/**
 * A component of the workflow (action, validator, application, data chooser, ...) kept by the
 * {@link WorkflowComponentRegistry} under its id.
 */
public interface WorkflowComponent {

	String getId();

	ComponentSource getSource();

	void setSource(ComponentSource source);

	void setDeprecated(boolean deprecated);

	void setComponentReplacement(String componentReplacement);
}
