package com.valdador.pwfl.xpdl.util;

/**
 * Part of the XPDL package that a validation error points at.
 */
public enum ValidationErrorLevel {
    GLOBAL,
    PROCESS,
    ACTIVITY,
    ACTIVITY_APPLICATION,
    ACTIVITY_APPLICATION_PARAM,
    TRANSITION,
    VARIABLE,
    TABLE
}
