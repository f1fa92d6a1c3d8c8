/*
 * Defines a class-level annotation carrying a string array that reflection can read while the
 * program runs.
 */
package com.valdador.pwfl.persistence.support.hibernate;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
@Documented
public @interface EntityEventListener {
    // Has no default, so every use must list its strings, even an empty array.
    public String[] value();
}
