package com.valdador.pwfl.administration.user.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class GroupAlreadyExistException extends RuntimeException {

    public GroupAlreadyExistException(String message) {
        super(message);
    }
}
