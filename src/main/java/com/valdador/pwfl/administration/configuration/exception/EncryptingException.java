package com.valdador.pwfl.administration.configuration.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class EncryptingException extends RuntimeException {

    public EncryptingException(String message, Throwable cause) {
        super(message, cause);
    }
}
