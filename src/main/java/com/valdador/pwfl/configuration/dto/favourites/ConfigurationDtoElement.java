/*
 * One entry of a favourites set: what it points to (type and parameter), how it is shown and
 * ordered, and its input variables. The constructor's displayValue goes only to
 * ConfigurationDtoConfigObject and is not stored in name.
 */
package com.valdador.pwfl.configuration.dto.favourites;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: element.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoElement extends ConfigurationDtoConfigObject {

    private String name;
    private String type;
    private String parameter;
    /**
     * Boxed, so it can be null, unlike the primitive newWindow and hasInputVariables, which
     * default to false.
     */
    private Boolean counted;
    private String displayNameMode;
    private Integer position;
    private boolean newWindow;
    private boolean hasInputVariables;
    private String inputVariables;

    public ConfigurationDtoElement(String displayValue, String name, String type, String parameter, Boolean counted, String displayNameMode, Integer position, boolean newWindow, boolean hasInputVariables, String inputVariables) {
        super(displayValue);
        this.name = name;
        this.type = type;
        this.parameter = parameter;
        this.counted = counted;
        this.displayNameMode = displayNameMode;
        this.position = position;
        this.newWindow = newWindow;
        this.hasInputVariables = hasInputVariables;
        this.inputVariables = inputVariables;
    }
}
