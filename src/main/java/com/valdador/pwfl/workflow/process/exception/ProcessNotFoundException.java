/*
 * A NotFoundException subtype that carries only the message given by the caller, with no cause.
 */
package com.valdador.pwfl.workflow.process.exception;

import com.valdador.pwfl.util.exception.NotFoundException;

/**
 * Proces (definicja procesu) nie istnieje.
 */
public class ProcessNotFoundException extends NotFoundException {

    public ProcessNotFoundException(String message) {
        super(message);
    }
}
