package com.valdador.pwfl.workflow.form.eventaction;

import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;

import java.util.List;

/**
 * Builds the definition of an event action in its @Define method: the common definition.
 */
public class EventActionDefinitionBuilder extends ComponentDefinitionBuilder<EventActionDefinitionBuilder> {

	public EventActionDefinitionBuilder(Translator translator) {
		super(translator);
	}

	@Override
	public EventActionDefinition create() {
		return new EventActionDefinition(super.create(), List.of());
	}
}
