/*
 * Describes one resource group whose parent group is referenced by name rather than by object. Its
 * share list starts empty.
 */
package com.valdador.pwfl.configuration.dto.calendar.resources;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: calendar resource group.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoCalendarResourceGroup extends ConfigurationDtoConfigObject {

    private String name;
    private String description;
    private String parentResourceGroup;
    /**
     * As on resources, overlap permission is a string field rather than a flag.
     */
    private String allowOverlappingEvents;
    private ConfigurationDtoListContainer<ConfigurationDtoCalendarShare> shares = new ConfigurationDtoListContainer<>();
}
