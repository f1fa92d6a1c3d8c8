/*
 * Describes one link for transfer: its name, description and icon, plus lists of link indexes, of
 * connections from those indexes to document class indexes, and of rights. The three lists start
 * as empty containers, so when the link is built by name only the icon and description stay null.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: link.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoLink extends ConfigurationDtoConfigObject {

    private String name;
    private String description;
    private ConfigurationDtoIcon icon;
    private ConfigurationDtoListContainer<ConfigurationDtoLinkIndex> indexes = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoLinkConnection> connections = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoRightsContainer rights = new ConfigurationDtoRightsContainer();

    public ConfigurationDtoLink(String name) {
        super(name);
        this.name = name;
    }
}
