package com.valdador.pwfl.configuration.validators;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One finding of a configuration transfer validator: its kind and the message shown to the user.
 */
@Getter
@AllArgsConstructor
public class ConfigurationElementTransferValidatorResult {

    private final ConfigurationTransferValidationErrorType errorType;
    private final String errorMessage;

    public static ConfigurationElementTransferValidatorResult error(ConfigurationTransferValidationErrorType errorType, String errorMessage) {
        return new ConfigurationElementTransferValidatorResult(errorType, errorMessage);
    }

    /**
     * A finding of no particular kind.
     */
    public static ConfigurationElementTransferValidatorResult error(String errorMessage) {
        return error(ConfigurationTransferValidationErrorType.OTHER, errorMessage);
    }
}
