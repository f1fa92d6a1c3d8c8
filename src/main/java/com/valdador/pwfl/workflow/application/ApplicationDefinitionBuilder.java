package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.workflow.invocable.CommonDefinitionBuilder;

/**
 * Builds the definition of an application (automatic task) in its @Define method.
 */
public class ApplicationDefinitionBuilder extends CommonDefinitionBuilder<ApplicationDefinitionBuilder> {

	public ApplicationDefinitionBuilder(Translator translator) {
		super(translator);
	}
}
