package com.valdador.pwfl.administration.user.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class UserAlreadyExistException extends RuntimeException {

    /** The login that is taken. */
    private final String userName;

    public UserAlreadyExistException(String message, String userName, boolean active) {
        super(message);
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
