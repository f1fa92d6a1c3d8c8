package com.valdador.pwfl.workflow.application;

/**
 * 
 * Thrown to indicate that an error has occured while invoking a application.
 *
 */
public class InvokeApplicationException extends RuntimeException {

    /**
     * Wraps the underlying cause unchanged as an unchecked exception.
     */
    public InvokeApplicationException(Throwable t) {
        super(t);
    }
}
