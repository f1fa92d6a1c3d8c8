/*
 * Unchecked, message-only exception for an expired self-assign password link.
 */
package com.valdador.pwfl.administration.user.security.exception;

public class SelfAssignPasswordLinkExpiredException extends RuntimeException {
    public SelfAssignPasswordLinkExpiredException(String message) {
        super(message);
    }
}
