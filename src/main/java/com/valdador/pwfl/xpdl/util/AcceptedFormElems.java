/*
 * Tests whether a string exactly matches one of these constant names, case included.
 */
package com.valdador.pwfl.xpdl.util;

public enum AcceptedFormElems {
    VariableToProcess_UPDATE,
    VariableToProcess_VIEW,
    VariableToProcess_HIDDEN,
    VARIABLE_SET,
    VARIABLE_SET_VIEW;

    public static boolean isAccepted(String value) {
        try {
            valueOf(value);
            return true;
        } catch (final Exception e) {
            return false;
        }
    }
}
