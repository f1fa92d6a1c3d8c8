package com.valdador.pwfl.component;

/**
 * Invoking a registered component failed; the cause is what the component's method threw.
 */
public class InvokeComponentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvokeComponentException(String message, Throwable cause) {
        super(message, cause);
    }

}
