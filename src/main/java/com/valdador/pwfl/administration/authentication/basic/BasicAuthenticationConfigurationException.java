package com.valdador.pwfl.administration.authentication.basic;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class BasicAuthenticationConfigurationException extends ServiceException {

    public BasicAuthenticationConfigurationException(String message) {
        super(message);
    }
}
