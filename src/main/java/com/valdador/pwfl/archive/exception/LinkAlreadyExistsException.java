package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a link (document set) of the given name already exists.
 */
public class LinkAlreadyExistsException extends RuntimeException {

    public LinkAlreadyExistsException(String message) {
        super(message);
    }
}
