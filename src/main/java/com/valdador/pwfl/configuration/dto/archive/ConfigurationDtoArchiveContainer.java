/*
 * Groups the archive sections of the transfer tree, devices, directories, document classes and
 * links, under one node whose own metadata can mark the archive part as selected or not.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: archive container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoArchiveContainer extends ConfigurationDtoConfigObject {

    /**
     * Each section starts as an empty container, not null.
     */
    private ConfigurationDtoDevicesContainer devices = new ConfigurationDtoDevicesContainer();
    private ConfigurationDtoDirectoriesContainer directories = new ConfigurationDtoDirectoriesContainer();
    private ConfigurationDtoDocumentClassesContainer docClasses = new ConfigurationDtoDocumentClassesContainer();
    private ConfigurationDtoLinksContainer links = new ConfigurationDtoLinksContainer();
}
