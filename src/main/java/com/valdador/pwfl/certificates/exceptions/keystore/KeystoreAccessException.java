package com.valdador.pwfl.certificates.exceptions.keystore;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * A KeyStore could not be located, opened, read or saved.
 */
public class KeystoreAccessException extends ServiceException {

    public KeystoreAccessException(String message) {
        super(message);
    }

    public KeystoreAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
