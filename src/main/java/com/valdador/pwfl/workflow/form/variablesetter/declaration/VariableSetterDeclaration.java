/*
 * Turns a button component declaration into a variable setter declaration. It copies the id,
 * condition, action, inactive flag, parameters and custom description, but not the confirmation or
 * the error.
 */
package com.valdador.pwfl.workflow.form.variablesetter.declaration;

import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentDeclaration;

public class VariableSetterDeclaration extends ButtonComponentDeclaration {

    public VariableSetterDeclaration(ButtonComponentDeclaration component) {
        super(component.getId(), component.getCondition(), component.getAction(), component.isInactive());
        setParameters(component.getParameters());
        setCustomDescription(component.getCustomDescription());
    }

}
