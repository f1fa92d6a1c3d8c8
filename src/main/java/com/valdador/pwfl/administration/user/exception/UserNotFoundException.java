package com.valdador.pwfl.administration.user.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class UserNotFoundException extends RuntimeException {

    public UserNotFoundException(String message) {
        super(message);
    }
}
