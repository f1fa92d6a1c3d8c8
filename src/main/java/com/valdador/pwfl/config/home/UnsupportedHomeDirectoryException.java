/*
 * Unchecked exception that carries just a message and wraps no cause.
 */
package com.valdador.pwfl.config.home;

public class UnsupportedHomeDirectoryException extends RuntimeException {

    public UnsupportedHomeDirectoryException(String message) {
        super(message);
    }

}
