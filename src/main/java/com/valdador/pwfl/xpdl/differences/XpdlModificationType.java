package com.valdador.pwfl.xpdl.differences;

/**
 * How an element or value changed between the base and the new package version.
 */
public enum XpdlModificationType {
    ADDED,
    DELETED,
    MODIFIED
}
