package com.valdador.pwfl.view.exception;

/**
 * Thrown when a search view of the given id does not exist.
 */
public class ViewDoesNotExistException extends Exception {

    public ViewDoesNotExistException(String message) {
        super(message);
    }
}
