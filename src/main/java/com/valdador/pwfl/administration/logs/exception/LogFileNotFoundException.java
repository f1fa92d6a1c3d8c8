/*
 * Service exception signalling that a requested log file was not found.
 */
package com.valdador.pwfl.administration.logs.exception;

import com.valdador.pwfl.util.exception.ServiceException;

public class LogFileNotFoundException extends ServiceException {

    public LogFileNotFoundException(String message) {
        super(message);
    }
}
