/*
 * Converts an EventHandlers tree into JSON for Gson by building a private Json mirror of the
 * element and its handlers, then handing that mirror to the serialization context. For each
 * handler, the action id is resolved in the component registry. The resulting definition supplies
 * the events, parameter definitions and context variables. Inherited ComponentSerializer helpers
 * combine these with the handler's own condition and parameter values. Inactive handlers are
 * dropped, and nested handlers under each handler's "on" map go through the same mapping
 * recursively.
 */
package com.valdador.pwfl.workflow.form.eventaction;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.util.Maps;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.component.json.ComponentJson;
import com.valdador.pwfl.workflow.form.component.json.ComponentSerializer;
import com.valdador.pwfl.workflow.form.component.json.ContextVariableJson;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventHandlersSerializer extends ComponentSerializer<EventHandlers> {

	private final WorkflowComponentRegistry componentRegistry;

	@Autowired
	public EventHandlersSerializer(@NonNull WorkflowComponentRegistry componentRegistry,
								   FunctionRegistry functionRegistry) {
		super(functionRegistry);
		this.componentRegistry = componentRegistry;
	}

	@Override
	public JsonElement serialize(EventHandlers src, Type typeOfSrc, JsonSerializationContext context) {
		// Serializing the Json mirror instead of src means the context picks adapters for the
		// mirror's types, not for EventHandlers.
		Json result = new Json(element(src), mapEventHandlers(src.getOn()));
		return context.serialize(result);
	}

	private Map<String, List<Json.EventHandler>> mapEventHandlers(
			Map<EventHandlers.EventName, List<EventHandlers.EventHandler>> handlers) {
		// Each key is the event name's toString(). An event whose handlers are all inactive still
		// appears, with an empty list.
		return handlers.entrySet().stream()
				.map(Maps.entryFn(EventHandlers.EventName::toString,
						forEvent -> forEvent.stream()
								.filter(isEnabled())
								.map(mapEventHandler())
								.collect(Collectors.toList())))
				.collect(Maps.toMap());
	}

	private Function<EventHandlers.EventHandler, Json.EventHandler> mapEventHandler() {
		return eventHandler -> {
			// The lookup runs first, so an unregistered action id throws before any part of this
			// handler is built.
			EventActionDefinition action = lookupAction(eventHandler);
			Json.EventAction eventAction = new Json.EventAction(mapEvents(action));
			eventAction.setId(eventHandler.getAction().getId());
			eventAction.setCondition(convertCondition(eventHandler.getAction().getCondition()));
			// Parameter definitions come from the registered action, and the values come from this
			// handler's action.
			eventAction.setParameters(convertArgumentsMap(action.getParameters(), eventHandler.getAction().getParameters()));
			eventAction.setContextVariables(convertContextVariables(action.getContextVariables()));

			// Recursing through mapEventHandlers applies the same inactive filter and lookups at
			// every nesting level.
			return new Json.EventHandler(eventHandler.getId(), eventAction, mapEventHandlers(eventHandler.getOn()));
		};
	}

	private List<Json.Event> mapEvents(EventActionDefinition action) {
		return action.getEvents().stream()
				.map(event -> new Json.Event(event.getName(), convertContextVariables(event.getProperties())))
				.collect(Collectors.toList());
	}

	private EventActionDefinition lookupAction(EventHandlers.EventHandler eventHandler) {
		// getEventAction returns an Optional. An empty result becomes
		// ComponentNotRegisteredException, which aborts the whole serialization.
		return componentRegistry.getEventAction(eventHandler.getAction().getId())
				.orElseThrow(() ->
						new ComponentNotRegisteredException("There is no event action with id [" +
								eventHandler.getAction().getId() + "] available!"));
	}

	private Json.Element element(EventHandlers src) {
		return new Json.Element(src.getElement().getType(), src.getElement().getId());
	}

	private static Predicate<EventHandlers.EventHandler> isEnabled() {
		// The filter runs before mapping, so an inactive handler is skipped together with all
		// handlers nested under it and is never looked up.
		return eventHandler -> !eventHandler.getAction().isInactive();
	}

	/**
	 * These are immutable value classes whose field names are the keys Gson writes by default, so
	 * renaming a field changes the JSON output.
	 */
	@Value
	private static class Json {
		private final Element element;
		private final Map<String, List<EventHandler>> on;
		@Value
		static class Element {
			private final EventingElement type;
			private final String id;
		}
		@Value
		static class EventHandler {
			private final String id;
			private final EventAction action;
			private final Map<String, List<EventHandler>> on;
		}
		@Value
		@EqualsAndHashCode(callSuper = true)
		static class EventAction extends ComponentJson {
			private final List<Event> events;
		}
		@Value
		static class Event {
			private final String name;
			private final List<ContextVariableJson> properties;
		}
	}
}
