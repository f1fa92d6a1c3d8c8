/*
 * Narrows the validators-package interface of the same simple name with a method that checks a
 * whole configuration tree and returns a list of results.
 */
package com.valdador.pwfl.configuration;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;

import java.util.List;

public interface ConfigurationElementTransferValidator extends com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidator {
    List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config);
}
