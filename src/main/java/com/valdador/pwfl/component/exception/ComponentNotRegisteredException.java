package com.valdador.pwfl.component.exception;

/**
 * A component is not registered under the id.
 */
public class ComponentNotRegisteredException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ComponentNotRegisteredException(String message) {
        super(message);
    }

}
