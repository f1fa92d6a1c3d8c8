package com.valdador.pwfl.administration.structure.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class PositionAlreadyExistException extends RuntimeException {

    public PositionAlreadyExistException(String message) {
        super(message);
    }
}
