package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a file is larger than its document class allows.
 */
public class FileSizeLimitExceededException extends RuntimeException {

    public FileSizeLimitExceededException(String message) {
        super(message);
    }
}
