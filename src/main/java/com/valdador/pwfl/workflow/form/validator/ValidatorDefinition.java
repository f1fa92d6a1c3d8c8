package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.component.ComponentDefinition;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Definition of a validator: the component definition with the kinds of message it lets the process
 * designer configure.
 */
public class ValidatorDefinition extends ComponentDefinition {

	private final Set<ValidatorMessage> messageTypes;

	public ValidatorDefinition(ComponentDefinition definition, Set<ValidatorMessage> messageTypes) {
		super(definition);
		this.messageTypes = Collections.unmodifiableSet(messageTypes.isEmpty()
				? EnumSet.noneOf(ValidatorMessage.class) : EnumSet.copyOf(messageTypes));
	}

	public Set<ValidatorMessage> getMessageTypes() {
		return messageTypes;
	}
}
