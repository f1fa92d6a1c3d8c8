package com.valdador.pwfl.administration.application.onedrive;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class OneDriveApplicationException extends ServiceException {

    public OneDriveApplicationException(String message) {
        super(message);
    }
}
