/*
 * Unchecked, message-only exception for a password that is already assigned.
 */
package com.valdador.pwfl.administration.user.security.exception;

public class PasswordAlreadyAssignedException extends RuntimeException{
    public PasswordAlreadyAssignedException(String message) {
        super(message);
    }
}
