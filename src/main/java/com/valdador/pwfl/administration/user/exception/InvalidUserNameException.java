package com.valdador.pwfl.administration.user.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class InvalidUserNameException extends RuntimeException {

    public InvalidUserNameException(String message) {
        super(message);
    }
}
