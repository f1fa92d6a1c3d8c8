package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;

/**
 * Builds the definition of a validator in its @Define method.
 */
public class ValidatorDefinitionBuilder extends ComponentDefinitionBuilder<ValidatorDefinitionBuilder> {

	public ValidatorDefinitionBuilder(Translator translator) {
		super(translator);
	}
}
