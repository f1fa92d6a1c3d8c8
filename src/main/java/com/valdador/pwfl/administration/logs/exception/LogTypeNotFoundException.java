/*
 * Service exception signalling that a requested log type does not exist.
 */
package com.valdador.pwfl.administration.logs.exception;

import com.valdador.pwfl.util.exception.ServiceException;

public class LogTypeNotFoundException extends ServiceException {

    public LogTypeNotFoundException(String message) {
        super(message);
    }
}
