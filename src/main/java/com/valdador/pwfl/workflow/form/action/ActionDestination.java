package com.valdador.pwfl.workflow.form.action;

import java.util.Arrays;

import lombok.Value;

/**
 * A place on the form where an action may be put: the form (the accept buttons), a button, a variable
 * or a button of a data table.
 */
@Value
public class ActionDestination {

	Type type;

	public enum Type {
		FORM("form"),
		BUTTON("button"),
		VARIABLE("variable"),
		DT_BUTTON("dtButton");

		private final String type;

		Type(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		/**
		 * The type of the name (as stored in the declaration); no name means the form.
		 *
		 * @throws IllegalArgumentException for an unknown name
		 */
		public static Type forType(String type) {
			if (type == null || type.isEmpty()) {
				return FORM;
			}
			return Arrays.stream(values())
					.filter(value -> value.type.equalsIgnoreCase(type) || value.name().equalsIgnoreCase(type))
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Unknown action destination type [" + type + "]"));
		}
	}
}
