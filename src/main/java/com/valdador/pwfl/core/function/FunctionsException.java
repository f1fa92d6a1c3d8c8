package com.valdador.pwfl.core.function;

/**
 * Error of the function registry or of a function call.
 */
public class FunctionsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FunctionsException(String message) {
        super(message);
    }

    public FunctionsException(String message, Throwable cause) {
        super(message, cause);
    }

}
