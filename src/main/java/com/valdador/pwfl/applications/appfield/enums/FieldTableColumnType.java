/*
 * Column types for table fields, read case-insensitively from JSON.
 */
package com.valdador.pwfl.applications.appfield.enums;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum FieldTableColumnType {
    TEXT, NUMBER, MONEY, DATE, DATETIME, BOOLEAN, SELECT;

    @JsonCreator
    public static FieldTableColumnType fromJson(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // " money " becomes MONEY; an unknown name makes valueOf throw IllegalArgumentException.
        return FieldTableColumnType.valueOf(value.trim().toUpperCase());
    }
}
