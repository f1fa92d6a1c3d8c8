package com.valdador.pwfl.administration.configuration.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class DecryptingException extends RuntimeException {

    public DecryptingException(String message, Throwable cause) {
        super(message, cause);
    }
}
