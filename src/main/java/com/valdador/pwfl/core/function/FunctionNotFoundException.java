package com.valdador.pwfl.core.function;

/**
 * No function is registered under the name.
 */
public class FunctionNotFoundException extends FunctionsException {

    private static final long serialVersionUID = 1L;

    public FunctionNotFoundException(String name) {
        super("Function [" + name + "] not found");
    }

}
