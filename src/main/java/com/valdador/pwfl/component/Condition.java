package com.valdador.pwfl.component;

import com.valdador.pwfl.core.function.FunctionCall;

/**
 * The condition of a declared component: a function call that is fulfilled when it returns true.
 */
public class Condition {

    private final FunctionCall call;

    public Condition(FunctionCall call) {
        this.call = call;
    }

    /**
     * Calls the function on each check; a null or false result is not fulfilled.
     */
    public boolean isFulfilled() {
        return Boolean.TRUE.equals(call.call());
    }
}
