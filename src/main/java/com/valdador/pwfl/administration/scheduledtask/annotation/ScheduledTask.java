package com.valdador.pwfl.administration.scheduledtask.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class defining a scheduled task: one @Define method describing it and a public execute
 * method running it. Such classes are found on the classpath and registered as scheduled task
 * components.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScheduledTask {
}
