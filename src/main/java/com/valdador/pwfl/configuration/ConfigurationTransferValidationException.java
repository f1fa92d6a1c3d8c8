/*
 * An unchecked exception that carries per-element validation results. Its message is rebuilt on
 * each call by joining every result's error message with newlines, so two errors "A" and "B" read
 * as "A\nB".
 */
package com.valdador.pwfl.configuration;

import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationTransferValidationException extends RuntimeException {
    private final List<ConfigurationElementTransferValidatorResult> errors;

    public ConfigurationTransferValidationException(List<ConfigurationElementTransferValidatorResult> errors) {
        super();
        this.errors = errors;
    }

    @Override
    public String getMessage() {
        return errors.stream().map(ConfigurationElementTransferValidatorResult::getErrorMessage).collect(Collectors.joining("\n"));
    }
}
