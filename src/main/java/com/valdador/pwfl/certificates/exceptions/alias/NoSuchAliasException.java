package com.valdador.pwfl.certificates.exceptions.alias;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * No certificate is stored under the alias.
 */
public class NoSuchAliasException extends ServiceException {

    public NoSuchAliasException(String message) {
        super(message);
    }
}
