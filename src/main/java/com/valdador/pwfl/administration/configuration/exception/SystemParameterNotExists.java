package com.valdador.pwfl.administration.configuration.exception;

/**
 * Checked, so callers of the system parameter service handle it.
 */
public class SystemParameterNotExists extends Exception {

    public SystemParameterNotExists(String message) {
        super(message);
    }
}
