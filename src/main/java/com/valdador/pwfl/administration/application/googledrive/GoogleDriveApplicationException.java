package com.valdador.pwfl.administration.application.googledrive;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class GoogleDriveApplicationException extends ServiceException {

    public GoogleDriveApplicationException(String message) {
        super(message);
    }
}
