package com.valdador.pwfl.administration.user.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class UserAlreadyExistException extends RuntimeException {

    /** The login that is taken. */
    private final String userName;

    /** Whether the existing account is active (false: it is deactivated). */
    private final boolean active;

    public UserAlreadyExistException(String message, String userName, boolean active) {
        super(message);
        this.userName = userName;
        this.active = active;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isActive() {
        return active;
    }
}
