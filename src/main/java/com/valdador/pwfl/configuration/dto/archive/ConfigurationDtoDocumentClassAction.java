/*
 * Describes one action of a document class for configuration transfer. It is created by name, and
 * the other settings are filled through setters.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: document class action.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassAction extends ConfigurationDtoConfigObject {

    private String name;
    private String type;
    private String source;
    private String value;
    private String value2;
    /**
     * These flags are boxed, so unlike primitive booleans they stay null when not set.
     */
    private Boolean includeClosed;
    private Boolean invokeForNewVersion;

    public ConfigurationDtoDocumentClassAction(String name) {
        super(name);
        this.name = name;
    }
}
