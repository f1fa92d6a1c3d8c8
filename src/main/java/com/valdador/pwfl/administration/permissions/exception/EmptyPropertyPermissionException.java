package com.valdador.pwfl.administration.permissions.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class EmptyPropertyPermissionException extends RuntimeException {

    /** Name of the field that was left empty. */
    private final String property;

    public EmptyPropertyPermissionException(String property, String message) {
        super(message);
        this.property = property;
    }

    public String getProperty() {
        return property;
    }
}
