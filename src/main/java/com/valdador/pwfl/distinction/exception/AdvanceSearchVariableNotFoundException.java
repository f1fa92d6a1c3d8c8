/*
 * Signals a variable id absent from a view.
 */
package com.valdador.pwfl.distinction.exception;

import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class AdvanceSearchVariableNotFoundException extends ParametrizedRuntimeException {
	
	public AdvanceSearchVariableNotFoundException(String variableId, String viewId) {
		// Example: variable v1 and view 7 yield Variable (v1) not found in view "{7}"; both ids
		// also pass to the superclass as parameters.
		super("Variable (%s) not found in view \"{%s}\"".formatted(variableId, viewId), "Nie_znaleziono_zmiennej_widoku", variableId, viewId);
	}
}
