package com.valdador.pwfl.core.context;

/**
 * Thrown when a context is asked for while it is not active for the running thread.
 */
public class ContextNotActiveException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ContextNotActiveException(String contextName) {
        super("Context [" + contextName + "] is not active");
    }

}
