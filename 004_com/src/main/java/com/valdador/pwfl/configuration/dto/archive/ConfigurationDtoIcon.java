package com.valdador.pwfl.configuration.dto.archive;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: icon.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoIcon {

    private String color;
    private String name;

    public ConfigurationDtoIcon(String color, String name) { this.color = color; this.name = name; }
}
