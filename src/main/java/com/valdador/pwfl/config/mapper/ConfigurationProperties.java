package com.valdador.pwfl.config.mapper;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use with classes for which the properties are to be added when creating the configuration
 * (using {@link PropertiesMapper#map(com.valdador.pwfl.config.PropertiesConfig, Class)})
 *
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationProperties
{
    /**
     * Properties' prefix.
     */
    String namespace() default "";
}
