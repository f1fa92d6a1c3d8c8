/*
 * Unchecked, message-only exception; MFA email sending logs and rethrows it.
 */
package com.valdador.pwfl.administration.user.security.exception;

public class EmailConfigurationException extends RuntimeException {
    public EmailConfigurationException(String message) {
        super(message);
    }
}
