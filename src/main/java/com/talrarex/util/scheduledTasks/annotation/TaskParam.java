package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Opis parametru metody zadania zaplanowanego ({@link AdvancedTask}).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface TaskParam {

	/** klucz nazwy parametru */
	String name() default "";

	/** klucz opisu parametru */
	String description() default "";
}
