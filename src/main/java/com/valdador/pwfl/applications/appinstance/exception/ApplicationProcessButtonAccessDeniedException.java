package com.valdador.pwfl.applications.appinstance.exception;

/**
 * Thrown when authenticated user has no right to create the target process.
 */
public class ApplicationProcessButtonAccessDeniedException extends RuntimeException {

    /**
     * Carries only a message text, so callers can tell a missing create right apart from
     * validation and not-found failures by type.
     */
    public ApplicationProcessButtonAccessDeniedException(String message) {
        super(message);
    }
}
