/*
 * Unchecked exception that carries only the caller's message and no fields.
 */
package com.valdador.pwfl.calendar.resource.exception;

    public class UserGroupNotFoundException extends RuntimeException {
    public UserGroupNotFoundException(String message) {
        super(message);
    }
}
