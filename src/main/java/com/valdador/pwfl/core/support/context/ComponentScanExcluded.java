package com.valdador.pwfl.core.support.context;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate {@code @Configuration} class with {@code @ComponentScanExcluded} annotation to exclude it from beans auto scanning
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ComponentScanExcluded {

}
