package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a document class (or a file of one) does not exist.
 */
public class DocumentClassNotFoundException extends RuntimeException {

    public DocumentClassNotFoundException(String message) {
        super(message);
    }
}
