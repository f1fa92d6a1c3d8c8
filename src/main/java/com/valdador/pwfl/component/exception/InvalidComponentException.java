/*
 * Signals a component declaration or definition that is not valid, carrying a message and
 * optionally the cause through SystemException.
 */
package com.valdador.pwfl.component.exception;

import com.valdador.pwfl.SystemException;

/**
 * A component declaration or definition is not valid.
 */
public class InvalidComponentException extends SystemException {

    private static final long serialVersionUID = 1L;

    public InvalidComponentException(String message) {
        super(message);
    }

    public InvalidComponentException(String message, Throwable cause) {
        super(message, cause);
    }

}
