/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.valdador.pwfl.enhydra.shark.state;

public class DangerousThreadStateException extends RuntimeException {

    public DangerousThreadStateException(String message) {
        super(message);
    }
}
