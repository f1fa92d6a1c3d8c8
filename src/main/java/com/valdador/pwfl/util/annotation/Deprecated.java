package com.valdador.pwfl.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a function, component or other element as deprecated, with the version since which it is
 * and, optionally, what replaces it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface Deprecated {

    String since();

    boolean forRemoval() default false;

    /**
     * What to use instead; empty when nothing replaces it.
     */
    String replacement() default "";

}
