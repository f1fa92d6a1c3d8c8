/*
 * Unchecked exception that carries validator results. Its message is built on each call by joining
 * the results' error messages with newlines, which gives an empty string for an empty list.
 */
package com.valdador.pwfl.configuration.validators;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationTransferValidationException extends RuntimeException {
    private final List<ConfigurationElementTransferValidatorResult> errors;

    public ConfigurationTransferValidationException(List<ConfigurationElementTransferValidatorResult> errors) {
        this.errors = errors;
    }

    @Override
    public String getMessage() {
        return errors.stream().map(ConfigurationElementTransferValidatorResult::getErrorMessage).collect(Collectors.joining("\n"));
    }
}
