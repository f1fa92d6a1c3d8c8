package com.valdador.pwfl.administration.structure.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class PositionNotFoundException extends RuntimeException {

    public PositionNotFoundException(String message) {
        super(message);
    }
}
