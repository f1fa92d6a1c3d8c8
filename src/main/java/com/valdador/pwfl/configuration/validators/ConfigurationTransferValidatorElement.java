/*
 * Declares one validation step that checks a whole configuration root and returns a list of
 * results.
 */
package com.valdador.pwfl.configuration.validators;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;

import java.util.List;

public interface ConfigurationTransferValidatorElement {

    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config);

}
