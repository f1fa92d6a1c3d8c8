/*
 * Organisational unit node, linked as objects to its parent unit and director position. Equality
 * and hash code use only symbol, so two units with the same symbol are equal whatever their names
 * or links.
 */
package com.valdador.pwfl.configuration.dto.structure;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: org unit.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "symbol", callSuper = false)
public class ConfigurationDtoOrgUnit extends ConfigurationDtoConfigObject {

    private String symbol;
    private String name;
    private ConfigurationDtoOrgUnit higherOrganizationalUnit;
    private ConfigurationDtoPosition directorPosition;

    public ConfigurationDtoOrgUnit(String symbol, String name) {
        // For name Finance and symbol FIN the display value is "Finance (FIN)".
        super(name + " (" + symbol + ")");
        this.symbol = symbol;
        this.name = name;
    }
}
