package com.valdador.pwfl.administration.systemMessage;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class SystemMessageNotFoundException extends RuntimeException {

    public SystemMessageNotFoundException(String message) {
        super(message);
    }
}
