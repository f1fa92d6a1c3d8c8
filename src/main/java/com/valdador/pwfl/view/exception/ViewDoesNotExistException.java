package com.valdador.pwfl.view.exception;

/**
 * Unchecked exception for a search view of the given id that does not exist.
 */
public class ViewDoesNotExistException extends RuntimeException {

    public ViewDoesNotExistException(String message) {
        super(message);
    }
}
