/*
 * Accumulates validator results. success is true exactly when no result has been added, and
 * getErrors returns the live list, so changes a caller makes to that list affect success.
 */
package com.valdador.pwfl.configuration.validators;

import java.util.LinkedList;
import java.util.List;

public class ConfigurationTransferValidationResult {

    protected List<ConfigurationElementTransferValidatorResult> errors;

    public ConfigurationTransferValidationResult() {
        this.errors = new LinkedList<>();
    }

    public boolean success() {
        return errors.size() == 0;
    }

    public void addErrors(List<ConfigurationElementTransferValidatorResult> errors) {
        this.errors.addAll(errors);
    }

    public List<ConfigurationElementTransferValidatorResult> getErrors() {
        return errors;
    }
}
