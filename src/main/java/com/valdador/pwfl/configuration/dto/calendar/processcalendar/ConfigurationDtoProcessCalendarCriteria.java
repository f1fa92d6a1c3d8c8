/*
 * Holds one criterion of a process calendar as a variable id, a type, an operator and a value. All
 * four are plain strings set through setters.
 */
package com.valdador.pwfl.configuration.dto.calendar.processcalendar;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: process calendar criteria.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcessCalendarCriteria extends ConfigurationDtoConfigObject {

    private String variableId;
    private String type;
    private String operator;
    private String value;
}
