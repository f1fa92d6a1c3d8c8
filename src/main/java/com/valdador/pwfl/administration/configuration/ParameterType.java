package com.valdador.pwfl.administration.configuration;

/**
 * Type of a system parameter's value; it decides how the stored text is read.
 */
public enum ParameterType {
    TEXT,
    PASSWORD,
    COMBOBOX,
    BOOLEAN,
    NUMBER
}
