package com.valdador.pwfl.workflow.form.eventaction;

import com.valdador.pwfl.component.ComponentDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Definition of an event action (run in the form when an event of a form element occurs), with the
 * events the action itself raises.
 */
public class EventActionDefinition extends ComponentDefinition {

	private final List<Event> events;

	public EventActionDefinition(ComponentDefinition definition, List<Event> events) {
		super(definition);
		this.events = Collections.unmodifiableList(new ArrayList<>(events));
	}

	public List<Event> getEvents() {
		return events;
	}
}
