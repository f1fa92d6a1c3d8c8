package com.valdador.plugin.framework.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a host bean as the implementation of the given service interface, which the host offers to
 * plugins (see {@link com.valdador.plugin.framework.service.support.DefaultHostComponentProvider}).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Provides {

    /**
     * Interfaces under which the bean is offered.
     */
    Class<?>[] value();

}
