package com.valdador.pwfl.administration.user.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class GroupNotAddedException extends RuntimeException {

    public GroupNotAddedException(String message) {
        super(message);
    }
}
