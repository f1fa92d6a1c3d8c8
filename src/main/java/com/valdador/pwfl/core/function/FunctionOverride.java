/*
 * Describes one callable variant of a function and runs it. The registry looks up overrides by
 * comparing getParameterTypes arrays, so two overrides of one function with equal parameter types
 * cannot both be registered.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.type.Type;

import java.util.List;

/**
 * One override of a function: its parameters, return type and description.
 */
public interface FunctionOverride {

    String getName();

    String getDescription();

    Type<?>[] getParameterTypes();

    Type<?> getReturnType();

    List<ParameterDefinition<?>> getParameters();

    boolean isContext();

    Function.FunctionAccessibility getAccessibility();

    boolean isDeprecated();

    String getReplacement();

    String getDeprecationDescription();

    <T> T call(Object... args);

}
