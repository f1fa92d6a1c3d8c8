/*
 * Abstract base for transferred calendars, holding a name, an owner, a colour and a share list
 * that starts empty. Subclasses add their own settings.
 */
package com.valdador.pwfl.configuration.dto.calendar;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: calendar.
 */
@Getter
@Setter
@NoArgsConstructor
public abstract class ConfigurationDtoCalendar extends ConfigurationDtoConfigObject {

    private String name;
    private String owner;
    private String color;
    private ConfigurationDtoListContainer<ConfigurationDtoCalendarShare> shares = new ConfigurationDtoListContainer<>();

    /**
     * The display value follows the name.
     */
    public void setName(String name) {
        // Lombok generates no setter for name because this one exists, so each call also refreshes
        // the display value.
        this.name = name;
        getMetadata().setDisplayValue(name);
    }
}
