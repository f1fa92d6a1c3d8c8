package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Builds the definition of a validator in its @Define method: the common definition and the kinds of
 * message (error, confirmation) the process designer may configure for it.
 */
public class ValidatorDefinitionBuilder extends ComponentDefinitionBuilder<ValidatorDefinitionBuilder> {

	private final Set<ValidatorMessage> messageTypes = EnumSet.noneOf(ValidatorMessage.class);

	public ValidatorDefinitionBuilder(Translator translator) {
		super(translator);
	}

	public ValidatorDefinitionBuilder messages(ValidatorMessage... messages) {
		messageTypes.addAll(Arrays.asList(messages));
		return this;
	}

	@Override
	public ValidatorDefinition create() {
		return new ValidatorDefinition(super.create(), messageTypes);
	}
}
