/*
 * Position node in the organisational structure, linked to its higher position, its unit and a
 * roles container. Equality and hash code use only symbol, ignoring name and links.
 */
package com.valdador.pwfl.configuration.dto.structure;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: position.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "symbol", callSuper = false)
public class ConfigurationDtoPosition extends ConfigurationDtoConfigObject {

    private String symbol;
    private String name;
    private ConfigurationDtoPosition higherPosition;
    private ConfigurationDtoOrgUnit organizationalUnit;
    private ConfigurationDtoRolesContainer roles;

    public ConfigurationDtoPosition(String symbol, String name) {
        // For name Manager and symbol MGR the display value is "Manager (MGR)", and a null name
        // shows as "null (MGR)".
        super(name + " (" + symbol + ")");
        this.symbol = symbol;
        this.name = name;
    }
}
