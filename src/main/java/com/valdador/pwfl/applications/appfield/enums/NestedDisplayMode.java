/*
 * Display modes for nested object fields, either a form or a table.
 */
package com.valdador.pwfl.applications.appfield.enums;

public enum NestedDisplayMode {
    FORM, TABLE
}
