package com.valdador.pwfl.core.function.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link Functions} class as a function (one override of it).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Function {

    /**
     * Name of the function; the method name when empty.
     */
    String value() default "";

    /**
     * Whether the function reads the context it is called in.
     */
    boolean context() default false;

    /**
     * Where the function may be called.
     */
    com.valdador.pwfl.core.function.Function.FunctionAccessibility accessibility() default com.valdador.pwfl.core.function.Function.FunctionAccessibility.ALL;

}
