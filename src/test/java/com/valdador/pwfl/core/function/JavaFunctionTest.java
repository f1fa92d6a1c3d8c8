/*
 * Checks how a function assembled from reflected methods chooses between its overloads. The helper
 * wraps each named single-argument method of the string functions in an override whose parameters
 * take the method's own names and types. The tests check three things: a call dispatches on the
 * runtime type of its array argument, the chosen override reports that type, and a call no
 * override accepts raises a call error.
 */
package com.valdador.pwfl.core.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.impl.StringFunctions;
import com.valdador.pwfl.core.type.Types;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Calls of functions of the system (StringFunctions) through the function objects: override
 * choice by argument types, argument binding and the errors of a call no override accepts.
 */
class JavaFunctionTest {

    private final StringFunctions functions = new StringFunctions();

    /**
     * Builds one function with one override per class in overloads. getMethod looks up
     * single-parameter public methods only, so each class must match such a method of that name,
     * or NoSuchMethodException fails the test.
     */
    private JavaFunction function(String name, Class<?>... overloads) throws Exception {
        JavaFunction function = new JavaFunction(name);
        for (Class<?> parameterType : overloads) {
            Method method = StringFunctions.class.getMethod(name, parameterType);
            FunctionMethod functionMethod = new FunctionMethod(method);
            List<ParameterDefinition<?>> parameters = new ArrayList<>();
            for (int i = 0; i < functionMethod.getParameterCount(); i++) {
                parameters.add(new ParameterDefinition<>(functionMethod.getParameterName(i), functionMethod.getParameterType(i)));
            }
            // Every override shares the same functions instance as its call target and a listener
            // that does nothing.
            function.addOverride(new JavaFunctionOverride(FunctionListener.NO_OP, function, functionMethod, parameters, false, functions));
        }
        return function;
    }

    @Test
    void callsTheOverrideMatchingTheArguments() throws Exception {
        JavaFunction join = function("join", String[].class, Long[].class);

        // The cast to Object makes the array one argument instead of spreading it over the varargs
        // of call.
        assertEquals("a b c", join.call((Object) new String[]{"a", "b", "c"}));
        assertEquals("1 2", join.call((Object) new Long[]{1L, 2L}));
        assertEquals(Types.STRING_ARRAY, join.getOverride((Object) new String[]{"x"}).getParameterTypes()[0]);
    }

    @Test
    void noOverrideForTheArgumentsIsACallError() throws Exception {
        JavaFunction concat = function("concat", String[].class);

        assertNull(concat.getOverride((Object) new Boolean[]{true}));
        assertThrows(FunctionCallException.class, () -> concat.call((Object) new Boolean[]{true}));
        // Two strings are two arguments, which the single-parameter override cannot take.
        assertThrows(FunctionCallException.class, () -> concat.call("a", "b"));
    }
}
