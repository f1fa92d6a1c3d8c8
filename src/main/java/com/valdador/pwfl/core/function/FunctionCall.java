package com.valdador.pwfl.core.function;

import java.util.Arrays;

import org.springframework.util.Assert;

/**
 * A function override with its arguments, called when its value is needed (e.g. a function given as
 * an argument of another function).
 */
public class FunctionCall {

    private final FunctionOverride override;
    private final Object[] args;

    public FunctionCall(FunctionOverride override, Object[] args) {
        Assert.notNull(override, "[Assertion failed] - this argument is required; it must not be null");
        this.override = override;
        this.args = args == null ? new Object[0] : args;
    }

    public <T> T call() {
        return override.call(args);
    }

    public FunctionOverride getOverride() {
        return override;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String toString() {
        return override.getName() + Arrays.toString(args);
    }

}
