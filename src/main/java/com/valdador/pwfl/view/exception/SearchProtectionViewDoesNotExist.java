/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.valdador.pwfl.view.exception;

public class SearchProtectionViewDoesNotExist extends RuntimeException {
    public SearchProtectionViewDoesNotExist(String message) {
        super(message);
    }
}
