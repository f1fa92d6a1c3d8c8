package com.valdador.pwfl.core.function;

import com.valdador.pwfl.core.type.Type;

import java.util.List;

/**
 * A named function with one or more overrides differing in parameter types.
 */
public interface Function {

    /**
     * Where a function may be called: on the server, in the browser or both.
     */
    enum FunctionAccessibility {
        ALL, SERVER, BROWSER
    }

    String getName();

    void addOverride(FunctionOverride override);

    void removeOverride(FunctionOverride override);

    List<FunctionOverride> getOverrides();

    /**
     * Override accepting the given arguments, or null.
     */
    FunctionOverride getOverride(Object... args);

    FunctionOverride getOverride(Type<?> returnType, Object... args);

    /**
     * Override with exactly the given parameter types, or null.
     */
    FunctionOverride getOverride(Type<?>... parameterTypes);

    FunctionOverride getOverride(Type<?> returnType, Type<?>... parameterTypes);

}
