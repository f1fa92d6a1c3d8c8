package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a document does not exist.
 */
public class DocumentNotFoundException extends RuntimeException {

    public DocumentNotFoundException(String message) {
        super(message);
    }
}
