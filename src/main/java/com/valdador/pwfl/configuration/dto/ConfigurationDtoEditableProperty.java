/*
 * Wraps one value of a transfer node that can be edited before import, paired with a data type the
 * editor uses to show it.
 */
package com.valdador.pwfl.configuration.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: editable property.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoEditableProperty {

    private String value;
    /**
     * Defaults to STRING; only the two-argument constructor sets another type.
     */
    private ConfigurationDtoEditablePropertyDataType dataType = ConfigurationDtoEditablePropertyDataType.STRING;

    public ConfigurationDtoEditableProperty(String value) {
        this.value = value;
    }

    public ConfigurationDtoEditableProperty(String value, ConfigurationDtoEditablePropertyDataType dataType) {
        this.value = value;
        this.dataType = dataType;
    }
}
