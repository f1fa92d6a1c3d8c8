/*
 * User group node with a description and a rights container created at field initialisation.
 * Equality and hash code use only name, so groups with the same name are equal whatever their
 * rights.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: group.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "name", callSuper = false)
public class ConfigurationDtoGroup extends ConfigurationDtoConfigObject {

    private String name;
    private String description;
    private ConfigurationDtoRightsContainer rights = new ConfigurationDtoRightsContainer();

    public ConfigurationDtoGroup(String name) {
        super(name);
        this.name = name;
    }
}
