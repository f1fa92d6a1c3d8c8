package com.valdador.pwfl.administration.substitution.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class SubstitutionException extends RuntimeException {

    public SubstitutionException(String message) {
        super(message);
    }

    public SubstitutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
