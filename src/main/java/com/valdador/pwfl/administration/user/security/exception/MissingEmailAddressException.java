/*
 * Unchecked, message-only exception for a user lacking an email address.
 */
package com.valdador.pwfl.administration.user.security.exception;

public class MissingEmailAddressException extends RuntimeException {
    public MissingEmailAddressException(String message) {
        super(message);
    }
}
