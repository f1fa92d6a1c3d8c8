package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a directory that other directories lie in is removed.
 */
public class RemovingRootDirectoryException extends Exception {

    public RemovingRootDirectoryException(String message) {
        super(message);
    }
}
