package com.valdador.pwfl.archive.exception;

/**
 * Thrown for an expiration type of a document class that is not known.
 */
public class IllegalExpirationTypeException extends RuntimeException {

    public IllegalExpirationTypeException(String message) {
        super(message);
    }
}
