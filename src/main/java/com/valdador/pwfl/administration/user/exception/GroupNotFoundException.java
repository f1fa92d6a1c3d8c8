package com.valdador.pwfl.administration.user.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class GroupNotFoundException extends RuntimeException {

    public GroupNotFoundException(String message) {
        super(message);
    }
}
