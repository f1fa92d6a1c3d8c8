package com.valdador.pwfl.administration.configuration.exception;

/**
 * Checked, so callers of the system parameter service handle it.
 */
public class SystemParameterAlreadyExists extends Exception {

    public SystemParameterAlreadyExists(String message) {
        super(message);
    }
}
