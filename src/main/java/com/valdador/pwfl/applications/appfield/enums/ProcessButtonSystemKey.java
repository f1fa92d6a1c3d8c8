/*
 * System keys that a SYSTEM-sourced process button mapping may name.
 */
package com.valdador.pwfl.applications.appfield.enums;

public enum ProcessButtonSystemKey {
    CURRENT_USER, CURRENT_DATETIME
}
