package com.valdador.pwfl.administration.scheduledtask.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The classpath script a scheduled task adds to its form in the scheduled task administration.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScheduledTaskScript {

    /** Classpath path of the script. */
    String value();
}
