package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a device that still holds directories is removed.
 */
public class RemovingDeviceWithDirException extends Exception {

    public RemovingDeviceWithDirException(String message) {
        super(message);
    }
}
