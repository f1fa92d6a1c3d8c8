/*
 * Unchecked exception wrapping a message and, optionally, an underlying cause, so callers need not
 * declare it.
 */
package com.valdador.pwfl.archive.scheduledtask.exception;

public class IndexDocumentsException extends RuntimeException {
    public IndexDocumentsException(String message) {
        super(message);
    }

    public IndexDocumentsException(String message, Throwable cause) {
        super(message, cause);
    }
}
