/*
 * A named favourites set owned by userName, holding its elements in a list container. As with the
 * element node, displayValue goes to the superclass and is kept apart from name.
 */
package com.valdador.pwfl.configuration.dto.favourites;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: set.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoSet extends ConfigurationDtoConfigObject {

    private String name;
    private String userName;
    private String description;
    private ConfigurationDtoListContainer<ConfigurationDtoElement> elements = new ConfigurationDtoListContainer<>();

    public ConfigurationDtoSet(String displayValue, String name, String userName, String description, List<ConfigurationDtoElement> elements) {
        super(displayValue);
        this.name = name;
        this.userName = userName;
        this.description = description;
        // Puts the passed list into the container created by the field initialiser, which has
        // already run at this point.
        this.elements.setList(elements);
    }
}
