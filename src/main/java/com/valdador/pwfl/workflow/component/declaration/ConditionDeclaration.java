package com.valdador.pwfl.workflow.component.declaration;

import com.valdador.pwfl.core.type.Type;

/**
 * Condition of a component: a function declaration evaluated to a boolean.
 */
public class ConditionDeclaration {

	private final Type<?> type;

	private final FunctionDeclaration declaration;

	public ConditionDeclaration(Type<?> type, FunctionDeclaration declaration) {
		this.type = type;
		this.declaration = declaration;
	}

	public Type<?> getType() {
		return type;
	}

	public FunctionDeclaration getDeclaration() {
		return declaration;
	}
}
