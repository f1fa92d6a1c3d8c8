package com.valdador.pwfl.workflow.form.eventaction;

import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.Value;

/**
 * The event handlers declared for one element of the form (the form itself or an element of a
 * given type and id): for each event name the handlers run, in order.
 */
@Value
public class EventHandlers {

	@NonNull
	EventCapableElement element;
	@NonNull
	Map<EventName, List<EventHandler>> on;

	/**
	 * An element that raises events: its type and, except for the form, its id.
	 */
	@Value
	public static class EventCapableElement {
		@NonNull
		EventingElement type;
		String id;

		public static EventCapableElement element(EventingElement type) {
			return new EventCapableElement(type, null);
		}

		public static EventCapableElement element(EventingElement type, String id) {
			return new EventCapableElement(type, id);
		}
	}

	/**
	 * Name of an event, e.g. "afterLoadForm".
	 */
	@Value
	public static class EventName {
		@NonNull
		String name;

		public static EventName eventName(String name) {
			return new EventName(name);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * One handler: the action it runs and the handlers of the events that action raises.
	 */
	@Value
	public static class EventHandler {
		String id;
		@NonNull
		EventAction action;
		@NonNull
		Map<EventName, List<EventHandler>> on;
	}
}
