package com.valdador.pwfl.configuration.dto;

/**
 * Data type of an editable property value, telling the editor how to show it.
 */
public enum ConfigurationDtoEditablePropertyDataType {
    STRING,
    BOOLEAN
}
