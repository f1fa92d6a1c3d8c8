/*
 * Holds a user, a group and a permission level string for one share of a calendar, calendar set,
 * resource or resource group. All three come from setters.
 */
package com.valdador.pwfl.configuration.dto.calendar;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: calendar share.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoCalendarShare extends ConfigurationDtoConfigObject {

    private String user;
    private String group;
    private String permissionLevel;
}
