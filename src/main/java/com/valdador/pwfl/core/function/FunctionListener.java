/*
 * A callback receiving the override, the resolved parameters and the raw arguments before a
 * function call. NO_OP is a shared instance that does nothing.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.component.Parameters;

public interface FunctionListener {

    FunctionListener NO_OP = new NoOp();

    void beforeCall(FunctionOverride funcOverride, Parameters parameters, Object[] args);

    class NoOp implements FunctionListener {

        @Override
        public void beforeCall(final FunctionOverride funcOverride, final Parameters parameters, final Object[] args) {
            // No operation
        }

    }


}
