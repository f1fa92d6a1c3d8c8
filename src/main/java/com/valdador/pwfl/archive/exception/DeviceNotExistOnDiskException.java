package com.valdador.pwfl.archive.exception;

/**
 * Thrown when the path of an archive device does not exist on disk.
 */
public class DeviceNotExistOnDiskException extends Exception {

    public DeviceNotExistOnDiskException(String message) {
        super(message);
    }
}
