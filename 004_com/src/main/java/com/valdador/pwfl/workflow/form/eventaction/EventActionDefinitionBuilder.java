package com.valdador.pwfl.workflow.form.eventaction;

import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.workflow.form.eventaction.Event.EventBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the definition of an event action in its @Define method: the common definition and the
 * events the action raises.
 */
public class EventActionDefinitionBuilder extends ComponentDefinitionBuilder<EventActionDefinitionBuilder> {

	private final List<EventBuilder> events = new ArrayList<>();

	public EventActionDefinitionBuilder(Translator translator) {
		super(translator);
	}

	public EventActionDefinitionBuilder event(EventBuilder event) {
		events.add(event);
		return this;
	}

	@Override
	public EventActionDefinition create() {
		List<Event> built = new ArrayList<>();
		for (EventBuilder event : events) {
			built.add(event.build(getTranslator()));
		}
		return new EventActionDefinition(super.create(), built);
	}
}
