package com.valdador.pwfl.archive.exception;

/**
 * Thrown when an archive device of the given name does not exist.
 */
public class DeviceNotFoundException extends Exception {

    public DeviceNotFoundException(String message) {
        super(message);
    }
}
