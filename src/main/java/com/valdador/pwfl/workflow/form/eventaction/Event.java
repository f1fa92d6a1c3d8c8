/*
 * Describes an event by its name, description and an immutable list of typed properties passed to
 * handlers. The nested builder collects only translation keys and property specs. Its
 * build(translator) turns each spec, in the order it was added, into a ContextVariable whose name
 * and description are LocalizedStrings bound to that translator. The event description is resolved
 * to plain text once, at build time. The builder keeps its state, so build can be called again,
 * for example with another translator, and each call returns a new Event.
 */
package com.valdador.pwfl.workflow.form.eventaction;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.workflow.component.ContextVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An event a form element (or an event action) raises: its name, translated description and the typed
 * properties it passes to the handlers.
 */
public class Event {

	private final String name;
	private final String description;
	private final List<ContextVariable<?>> properties;

	public Event(String name, String description, List<ContextVariable<?>> properties) {
		this.name = name;
		this.description = description;
		// Copying before wrapping means later changes to the caller's list do not reach the event,
		// and callers of getProperties cannot modify it.
		this.properties = Collections.unmodifiableList(new ArrayList<>(properties));
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<ContextVariable<?>> getProperties() {
		return properties;
	}

	/**
	 * Collects an event with translation keys; build translates them.
	 */
	public static class EventBuilder {

		private String name;
		private String descriptionKey;
		private final List<Property> properties = new ArrayList<>();

		public EventBuilder name(String name) {
			this.name = name;
			return this;
		}

		public EventBuilder description(String descriptionKey) {
			this.descriptionKey = descriptionKey;
			return this;
		}

		public EventBuilder property(String id, String nameKey, String descriptionKey, Type<?> type) {
			properties.add(new Property(id, nameKey, descriptionKey, type));
			return this;
		}

		/**
		 * The raw ContextVariable constructor is used because the property's Type<?> wildcard
		 * cannot be bound to the variable's type parameter; the suppressions cover that unchecked
		 * call.
		 */
		@SuppressWarnings({"rawtypes", "unchecked"})
		public Event build(Translator translator) {
			List<ContextVariable<?>> variables = new ArrayList<>();
			for (Property property : properties) {
				variables.add(new ContextVariable(property.id, property.type, localized(property.nameKey, translator),
						localized(property.descriptionKey, translator)));
			}
			// Without a description key, the description is the empty string rather than a
			// translated text.
			String description = descriptionKey == null ? "" : LocalizedString.getOrEmpty(localized(descriptionKey, translator));
			return new Event(name, description, variables);
		}

		/**
		 * A missing key yields null, so a property added with a null name or description key gets
		 * a null LocalizedString instead of one built from a null key.
		 */
		private static LocalizedString localized(String key, Translator translator) {
			return key == null ? null : new LocalizedString(key, translator);
		}

		private static class Property {
			private final String id;
			private final String nameKey;
			private final String descriptionKey;
			private final Type<?> type;

			Property(String id, String nameKey, String descriptionKey, Type<?> type) {
				this.id = id;
				this.nameKey = nameKey;
				this.descriptionKey = descriptionKey;
				this.type = type;
			}
		}
	}
}
