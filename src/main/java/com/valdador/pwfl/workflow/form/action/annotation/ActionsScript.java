package com.valdador.pwfl.workflow.form.action.annotation;

import com.valdador.pwfl.workflow.form.action.ActionUIFragment;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Classpath location of the browser script of an actions class and the UI fragments (form, history)
 * it is injected into.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActionsScript {

    String value();

    ActionUIFragment[] fragments() default {ActionUIFragment.FORM};

}
