/*
 * Static wrappers that pass each call unchanged to the SystemPropertiesBean of the Spring context.
 * The bean is looked up again on every call and never held in a field, so this class keeps no
 * state of its own.
 */
package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.util.SpringContext;

/**
 * Static access to the system parameters for code that is not a Spring bean; it asks the
 * SystemPropertiesBean of the running context.
 */
public final class SystemProperties {

    /**
     * Private, so the class is never instantiated and only its static methods are used.
     */
    private SystemProperties() {
    }

    private static SystemPropertiesBean bean() {
        return SpringContext.getBean(SystemPropertiesBean.class);
    }

    public static String getString(String key) {
        return bean().getString(key);
    }

    /**
     * The default is whatever the bean returns when it finds no value for the key.
     */
    public static String getString(String key, String defaultValue) {
        return bean().getString(key, defaultValue);
    }

    public static String getString(DefinedSystemParameter parameter) {
        return bean().getString(parameter);
    }

    public static String getPassword(DefinedSystemParameter parameter) {
        return bean().getPassword(parameter);
    }

    public static Boolean getBoolean(String key) {
        return bean().getBoolean(key);
    }

    public static Boolean getBoolean(DefinedSystemParameter parameter) {
        return bean().getBoolean(parameter);
    }

    public static Long getLong(DefinedSystemParameter parameter) {
        return bean().getLong(parameter);
    }
}
