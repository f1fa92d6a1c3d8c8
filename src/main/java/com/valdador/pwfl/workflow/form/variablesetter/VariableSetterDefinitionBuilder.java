package com.valdador.pwfl.workflow.form.variablesetter;

import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.workflow.invocable.CommonDefinitionBuilder;

/**
 * Builds the definition of a variable setter in its @Define method.
 */
public class VariableSetterDefinitionBuilder extends CommonDefinitionBuilder<VariableSetterDefinitionBuilder> {

	public VariableSetterDefinitionBuilder(Translator translator) {
		super(translator);
	}
}
