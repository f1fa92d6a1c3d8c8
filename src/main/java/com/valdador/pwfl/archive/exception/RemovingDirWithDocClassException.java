package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a directory that document classes still use is removed.
 */
public class RemovingDirWithDocClassException extends Exception {

    public RemovingDirWithDocClassException(String message) {
        super(message);
    }
}
