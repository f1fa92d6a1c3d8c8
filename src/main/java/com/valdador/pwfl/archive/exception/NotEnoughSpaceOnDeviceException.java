package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a device has less free space than a directory created or resized on it needs.
 */
public class NotEnoughSpaceOnDeviceException extends Exception {

    public NotEnoughSpaceOnDeviceException(String message) {
        super(message);
    }
}
