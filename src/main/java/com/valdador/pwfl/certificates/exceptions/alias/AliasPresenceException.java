package com.valdador.pwfl.certificates.exceptions.alias;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * A certificate alias is already taken.
 */
public class AliasPresenceException extends ServiceException {

    public AliasPresenceException(String message) {
        super(message);
    }
}
