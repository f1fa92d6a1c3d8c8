package com.valdador.pwfl.core.function;

/**
 * A function call failed: no override matches the arguments, or the function threw.
 */
public class FunctionCallException extends FunctionsException {

    private static final long serialVersionUID = 1L;

    public FunctionCallException(Function function, String reason) {
        super("Error calling function [" + function + "]: " + reason);
    }

    public FunctionCallException(FunctionOverride override, String reason, Throwable cause) {
        super("Error calling function [" + override + "]: " + reason, cause);
    }

}
