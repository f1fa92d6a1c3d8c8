package com.valdador.pwfl.workflow.form.action;

import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.component.DtButtonDefinition;
import com.valdador.pwfl.translation.Translator;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the definition of a form action in its @Define method: the common definition, the
 * destinations where the action may be put (the form when none is given) and its data table buttons.
 */
public class ActionDefinitionBuilder extends ComponentDefinitionBuilder<ActionDefinitionBuilder> {

	private final List<ActionDestination> destinations = new ArrayList<>();
	private final List<DtButtonDefinition> dtButtons = new ArrayList<>();

	public ActionDefinitionBuilder(Translator translator) {
		super(translator);
	}

	public ActionDefinitionBuilder destination(ActionDestination.Type type) {
		destinations.add(new ActionDestination(type));
		return this;
	}

	public ActionDefinitionBuilder dtButton(String id, String nameKey, String icon, String tooltipKey, boolean disabled) {
		dtButtons.add(new DtButtonDefinition(id, localized(nameKey).getOptional(), icon,
				tooltipKey == null ? null : localized(tooltipKey).getOptional(), disabled));
		return this;
	}

	@Override
	public ActionDefinition create() {
		List<ActionDestination> actionDestinations = destinations.isEmpty()
				? List.of(new ActionDestination(ActionDestination.Type.FORM)) : destinations;
		return new ActionDefinition(super.create(), actionDestinations, dtButtons);
	}
}
