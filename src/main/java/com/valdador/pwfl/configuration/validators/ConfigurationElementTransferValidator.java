/*
 * Contract for a validator that checks a whole configuration root and returns its errors as
 * results.
 */
package com.valdador.pwfl.configuration.validators;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;

import java.util.List;

public interface ConfigurationElementTransferValidator {

    List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config);
}
