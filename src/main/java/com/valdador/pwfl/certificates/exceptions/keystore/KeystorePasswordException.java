/*
 * Signals a wrong KeyStore password as one kind of access failure, keeping the underlying cause.
 */
package com.valdador.pwfl.certificates.exceptions.keystore;

/**
 * The KeyStore password is wrong.
 */
public class KeystorePasswordException extends KeystoreAccessException {

    public KeystorePasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
