package com.valdador.pwfl.configuration.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of every node of the configuration transfer tree: each node carries its transfer metadata.
 */
@Getter
@Setter
public abstract class ConfigurationDtoConfigObject {

    protected ConfigurationDtoMetadata metadata = new ConfigurationDtoMetadata();

    protected ConfigurationDtoConfigObject() {
    }

    protected ConfigurationDtoConfigObject(String displayValue) {
        this.metadata.setDisplayValue(displayValue);
    }
}
