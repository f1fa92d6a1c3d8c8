/*
 * Turns a generic button component declaration into a validator declaration by copying its id,
 * condition, action, inactive flag, parameters, confirmation, error and custom description onto a
 * new object.
 */
package com.valdador.pwfl.workflow.form.validator.declaration;

import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentDeclaration;

public class ValidatorDeclaration extends ButtonComponentDeclaration {

    public ValidatorDeclaration(ButtonComponentDeclaration component) {
        super(component.getId(), component.getCondition(), component.getAction(), component.isInactive());
        this.setParameters(component.getParameters());
        this.setConfirmation(component.getConfirmation());
        this.setError(component.getError());
        this.setCustomDescription(component.getCustomDescription());
    }

}
