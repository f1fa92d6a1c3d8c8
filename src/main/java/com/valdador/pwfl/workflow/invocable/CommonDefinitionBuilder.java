package com.valdador.pwfl.workflow.invocable;

import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;

/**
 * Builder of the definition common to invocable components (applications, variable setters): id, name,
 * description, icon, categories, parameters and context variables. A @Define method taking this type
 * can be built by the builder of any of those kinds.
 *
 * @param <T> the builder's own type, returned by the chained methods
 */
public class CommonDefinitionBuilder<T extends CommonDefinitionBuilder<T>> extends ComponentDefinitionBuilder<T> {

	public CommonDefinitionBuilder(Translator translator) {
		super(translator);
	}
}
