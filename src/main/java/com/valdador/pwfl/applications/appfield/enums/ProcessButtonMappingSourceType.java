/*
 * Source of a process button mapping's value: field, constant or system.
 */
package com.valdador.pwfl.applications.appfield.enums;

public enum ProcessButtonMappingSourceType {
    FIELD, CONSTANT, SYSTEM
}
