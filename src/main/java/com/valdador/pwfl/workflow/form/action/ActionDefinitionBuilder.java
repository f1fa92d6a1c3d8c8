package com.valdador.pwfl.workflow.form.action;

import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the definition of a form action in its @Define method: the common definition, the
 * destinations where the action may be put (the form when none is given).
 */
public class ActionDefinitionBuilder extends ComponentDefinitionBuilder<ActionDefinitionBuilder> {

	private final List<ActionDestination> destinations = new ArrayList<>();

	public ActionDefinitionBuilder(Translator translator) {
		super(translator);
	}

	public ActionDefinitionBuilder destination(ActionDestination.Type type) {
		destinations.add(new ActionDestination(type));
		return this;
	}

	@Override
	public ActionDefinition create() {
		List<ActionDestination> actionDestinations = destinations.isEmpty()
				? List.of(new ActionDestination(ActionDestination.Type.FORM)) : destinations;
		return new ActionDefinition(super.create(), actionDestinations, List.of());
	}
}
