package com.valdador.pwfl.administration.structure.exception;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class OrganizationalUnitAlreadyExistException extends RuntimeException {

    public OrganizationalUnitAlreadyExistException(String message) {
        super(message);
    }
}
