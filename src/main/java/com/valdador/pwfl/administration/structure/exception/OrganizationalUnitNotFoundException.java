package com.valdador.pwfl.administration.structure.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class OrganizationalUnitNotFoundException extends RuntimeException {

    public OrganizationalUnitNotFoundException(String message) {
        super(message);
    }
}
