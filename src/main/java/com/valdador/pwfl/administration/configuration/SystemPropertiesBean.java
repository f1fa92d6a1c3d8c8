package com.valdador.pwfl.administration.configuration;

import java.util.Date;

/**
 * Values of system parameters: the database parameter first, then the Shark configuration
 * property of the same key; a DefinedSystemParameter brings its default for when neither has it.
 */
public interface SystemPropertiesBean {

    Boolean getBoolean(DefinedSystemParameter definedParameter);

    Boolean getBoolean(String key);

    Boolean getBoolean(String key, Boolean defaultValue);

    Date getDate(String key);

    Date getDate(String key, Date defaultValue);

    Double getDouble(String key);

    Double getDouble(String key, Double defaultValue);

    Long getLong(DefinedSystemParameter definedParameter);

    Long getLong(String key);

    Long getLong(String key, Long defaultValue);

    String getPassword(DefinedSystemParameter definedParameter);

    String getPassword(String key);

    String getPassword(String key, String defaultValue);

    String getString(DefinedSystemParameter definedParameter);

    String getString(String key);

    String getString(String key, String defaultValue);
}
