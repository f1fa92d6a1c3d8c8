/*
 * Declares two ways to run a data chooser for a variable of an activity: one with an explicit
 * declaration and variables, one with raw form context values.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;


public interface DataChooserCaller {

	DataChooserResult call(String variableId, String processId, String activityId, DataChooserDeclaration declaration,
			ComponentQueryData queryData, Map<String, Variable> variables);

	DataChooserResult call(String variableId, String processId, String activityId, ComponentQueryData queryData,
			Map<String, Object> formContext);
}
