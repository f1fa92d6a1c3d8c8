/*
 * Unchecked exception that holds just a message; callers need not declare it.
 */
package com.valdador.pwfl.view.exception;

public class UserSearchViewTableNotFoundException extends RuntimeException {
    public UserSearchViewTableNotFoundException(String message) {
        super(message);
    }
}
