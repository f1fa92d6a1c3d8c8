package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a link (document set) does not exist.
 */
public class LinkNotFoundException extends RuntimeException {

    public LinkNotFoundException(String message) {
        super(message);
    }
}
