package com.valdador.pwfl.core.function;

/**
 * A function (or an override with the same parameter types) is already registered.
 */
public class FunctionAlreadyRegisteredException extends FunctionsException {

    private static final long serialVersionUID = 1L;

    public FunctionAlreadyRegisteredException(Function function) {
        super("Function [" + function + "] is already registered");
    }

}
