package com.valdador.pwfl.view.exception;

/**
 * Unchecked exception for a search over a process definition the user has no right to.
 */
public class NoPermissionToProcessException extends RuntimeException {

    public NoPermissionToProcessException(String message) {
        super(message);
    }
}
