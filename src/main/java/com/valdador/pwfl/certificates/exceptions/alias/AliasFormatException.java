package com.valdador.pwfl.certificates.exceptions.alias;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * A certificate alias has a wrong form (invalid characters or a wrong prefix).
 */
public class AliasFormatException extends ServiceException {

    public AliasFormatException(String message) {
        super(message);
    }
}
