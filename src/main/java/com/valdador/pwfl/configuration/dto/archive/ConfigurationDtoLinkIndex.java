/*
 * Transfer node for one link index, holding its name, description, type, order and values as plain
 * properties.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: link index.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoLinkIndex extends ConfigurationDtoConfigObject {

    private String name;
    private String description;
    private String type;
    private Long order;
    private String values;

    public ConfigurationDtoLinkIndex(String name) {
        super(name);
        // The name goes to the base constructor and is also kept in this class's own field.
        this.name = name;
    }
}
