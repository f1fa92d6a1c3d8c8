package com.valdador.pwfl.core.function;

/**
 * A function that cannot be registered, with the reason.
 */
public class InvalidFunctionException extends FunctionsException {

    private static final long serialVersionUID = 1L;

    public InvalidFunctionException(Function function, String reason) {
        super("Invalid function [" + function + "]: " + reason);
    }

}
