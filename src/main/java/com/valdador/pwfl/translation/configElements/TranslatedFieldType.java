package com.valdador.pwfl.translation.configElements;

/**
 * Which text of a configuration element a translation holds. Stored by name.
 */
public enum TranslatedFieldType {
    NAME,
    DESCRIPTION,
    ABBREVIATION,
    SUBJECT
}
