/*
 * A single name/value setting of a dashboard gadget, whose name is passed to the
 * ConfigurationDtoConfigObject constructor and also kept in this class's name field.
 */
package com.valdador.pwfl.configuration.dto.dashboards.gadgets;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: dashboard gadget property.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDashboardGadgetProperty extends ConfigurationDtoConfigObject {

    private String name;
    private String value;

    public ConfigurationDtoDashboardGadgetProperty(String name, String value) {
        super(name);
        this.name = name;
        this.value = value;
    }
}
