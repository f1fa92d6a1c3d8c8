package com.valdador.pwfl.administration.user.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class EmptyUserNameException extends RuntimeException {

    public EmptyUserNameException(String message) {
        super(message);
    }
}
