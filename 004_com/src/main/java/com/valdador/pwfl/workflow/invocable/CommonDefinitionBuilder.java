package com.valdador.pwfl.workflow.invocable;

import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;

/**
 * Builder of the definition common to invocable components (applications, variable setters): id, name,
 * description, icon, categories, parameters and context variables.
 */
public class CommonDefinitionBuilder extends ComponentDefinitionBuilder<CommonDefinitionBuilder> {

	public CommonDefinitionBuilder(Translator translator) {
		super(translator);
	}
}
