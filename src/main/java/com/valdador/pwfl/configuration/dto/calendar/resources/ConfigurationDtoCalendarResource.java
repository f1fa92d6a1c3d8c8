/*
 * Describes one calendar resource, naming its group by a string, with its own share list that
 * starts empty.
 */
package com.valdador.pwfl.configuration.dto.calendar.resources;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: calendar resource.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoCalendarResource extends ConfigurationDtoConfigObject {

    private String name;
    private String description;
    private String resourceGroup;
    /**
     * Overlap permission is kept as a string, not a boolean, while inactive is a primitive flag
     * that defaults to false.
     */
    private String allowOverlappingEvents;
    private boolean inactive;
    private ConfigurationDtoListContainer<ConfigurationDtoCalendarShare> shares = new ConfigurationDtoListContainer<>();
}
