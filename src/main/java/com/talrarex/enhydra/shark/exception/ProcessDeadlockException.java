package com.talrarex.enhydra.shark.exception;

/**
 * Signals a deadlock on a process object.
 */
public class ProcessDeadlockException extends RuntimeException {

    /**
     * Unchecked, so callers are not forced to declare or catch it.
     */
    public ProcessDeadlockException(String message) {
        super(message);
    }

}
