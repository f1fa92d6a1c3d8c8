/*
 * Holds a variable whose value is fixed when it is constructed: setValue always throws, and
 * hasPhantomValue always returns false.
 */
package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.Type;

public class ImmutableVariable extends VariableImpl {

	public ImmutableVariable(String id, String name, Type<?> type, Type<?> basicType, Object value) {
		super(id, name, type, basicType, value);
	}

	@Override
	public void setValue(Object value) {
		// Every write fails, even one with the current value, and the message names the variable
		// by its id.
		throw new UnsupportedOperationException("Cannot change value of variable[" + getId() + "] from this place.");
	}

	@Override
	public boolean hasPhantomValue() {
		return false;
	}
}
