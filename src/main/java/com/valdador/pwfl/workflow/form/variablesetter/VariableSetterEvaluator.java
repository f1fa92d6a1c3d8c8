/*
 * Contract for applying one variable setter declaration to an activity's context map.
 */
package com.valdador.pwfl.workflow.form.variablesetter;

import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.variablesetter.declaration.VariableSetterDeclaration;

public interface VariableSetterEvaluator {

	public void call(VariableSetterDeclaration declaration, ActivityContextMap activityContextMap);
	
}
