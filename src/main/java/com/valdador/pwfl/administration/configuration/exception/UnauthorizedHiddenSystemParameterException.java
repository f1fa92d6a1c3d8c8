package com.valdador.pwfl.administration.configuration.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class UnauthorizedHiddenSystemParameterException extends RuntimeException {

    public UnauthorizedHiddenSystemParameterException(String message) {
        super(message);
    }
}
