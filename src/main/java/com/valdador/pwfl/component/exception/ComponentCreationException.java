package com.valdador.pwfl.component.exception;

/**
 * A component could not be created from its definition class.
 */
public class ComponentCreationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ComponentCreationException(String message) {
        super(message);
    }

    public ComponentCreationException(String message, Throwable cause) {
        super(message, cause);
    }

}
