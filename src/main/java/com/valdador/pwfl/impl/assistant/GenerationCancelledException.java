package com.valdador.pwfl.impl.assistant;

/**
 * Thrown by a generation that stops because its caller cancelled it.
 */
public class GenerationCancelledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GenerationCancelledException() {
        super("Generation has been cancelled");
    }
}
