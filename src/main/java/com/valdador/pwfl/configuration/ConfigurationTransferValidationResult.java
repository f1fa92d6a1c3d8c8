/*
 * Accumulates errors from several validators; success means none were added. getErrors returns the
 * live list, so changes made by a caller change this result.
 */
package com.valdador.pwfl.configuration;

import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;

import java.util.LinkedList;
import java.util.List;

public class ConfigurationTransferValidationResult {
    protected List<ConfigurationElementTransferValidatorResult> errors = new LinkedList<>();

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
