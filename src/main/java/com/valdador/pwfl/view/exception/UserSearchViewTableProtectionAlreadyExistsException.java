/*
 * Unchecked exception built from a message alone, with no cause attached.
 */
package com.valdador.pwfl.view.exception;

public class UserSearchViewTableProtectionAlreadyExistsException extends RuntimeException {
    public UserSearchViewTableProtectionAlreadyExistsException(String message) {
        super(message);
    }
}
