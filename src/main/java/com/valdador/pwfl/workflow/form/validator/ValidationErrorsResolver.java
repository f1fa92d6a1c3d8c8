package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;

import org.enhydra.shark.api.SharkTransaction;

/**
 * Runs the validators declared for an activity and gathers their errors for the chosen action.
 */
public interface ValidationErrorsResolver {

    /**
     * Validates form with {@link com.valdador.pwfl.workflow.form.validator.annotation.Validator}.
     * Can gather additional informations from transaction if necessary.
     *
     * @param sharkTransaction current shark transaction
     * @param validationInfo   preparsed form data
     * @return data about validation error
     */
    ValidationErrors validate(SharkTransaction sharkTransaction, ValidationMetadata validationInfo);

}
