/*
 * Checked through ServiceException, carrying only the message the caller passes in.
 */
package com.valdador.pwfl.google.drive.exceptions;

import com.valdador.pwfl.util.exception.ServiceException;

public class DefaultGoogleDriveApplicationNotFoundException extends ServiceException {

    public DefaultGoogleDriveApplicationNotFoundException(final String message) {
        super(message);
    }
}
