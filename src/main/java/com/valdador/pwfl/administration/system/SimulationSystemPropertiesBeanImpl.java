/*
 * Answers system parameter lookups from the Properties supplied by SharkHelper instead of from
 * stored parameters. Getters that take only a key read the properties on each call and convert the
 * text to the requested type; when the key is absent, they log it and return null. Overloads that
 * take a default return that default without consulting the properties. Overloads that take a
 * DefinedSystemParameter return the definition's own default value.
 */
package com.valdador.pwfl.administration.system;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.shark.SharkHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class SimulationSystemPropertiesBeanImpl implements SystemPropertiesBean {
    
    private final SharkHelper sharkHelper;

    public String getString(String key) {
        Properties properties = sharkHelper.getProperties();
        // containsKey looks only at entries held directly in the Properties object, not at a
        // defaults chain that getProperty would also consult.
        if (properties.containsKey(key)) {
            return properties.getProperty(key);
        } else {
            log.info("Not found parameter " + key + " in configuration file");
            return null;
        }
    }

    public String getString(String key, String defaultValue) {
        return defaultValue;
    }

    public String getString(DefinedSystemParameter definedParameter) {
        Object defaultValue = definedParameter.getDefaultValue();
        // Calling toString lets a default of any type serve as a string, and a null default gives
        // null.
        return defaultValue != null ? defaultValue.toString() : null;
    }

    public String getPassword(String key) {
        Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            return properties.getProperty(key);
        } else {
            log.info("Not found parameter " + key + " in configuration file");
            return null;
        }
    }

    public String getPassword(String key, String defaultValue) {
        return defaultValue;
    }

    public String getPassword(DefinedSystemParameter definedParameter) {
        Object defaultValue = definedParameter.getDefaultValue();
        return defaultValue != null ? defaultValue.toString() : null;
    }

    public Boolean getBoolean(String key) {
        Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            // parseBoolean yields true only for "true" in any letter case, so other stored text
            // such as "yes" becomes false rather than null.
            return Boolean.parseBoolean(properties.getProperty(key));
        } else {
            log.info("Not found parameter " + key + " in configuration file");
            return null;
        }
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
            return defaultValue;
    }

    public Boolean getBoolean(DefinedSystemParameter definedParameter) {
        // The cast throws ClassCastException if the definition's default is not a Boolean; the
        // Long, Double and Date variants below behave the same way.
        return (Boolean) definedParameter.getDefaultValue();
    }

    public Long getLong(String key) {
        Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            // A non-numeric value makes parseLong throw NumberFormatException, which is not caught
            // here; the same holds for parseDouble in getDouble.
            return Long.parseLong(properties.getProperty(key));
        } else {
            log.info("Not found parameter " + key + " in configuration file");
            return null;
        }
    }

    public Long getLong(String key, Long defaultValue) {
            return defaultValue;
    }

    public Long getLong(DefinedSystemParameter definedParameter) {
        return (Long) definedParameter.getDefaultValue();
    }

    public Double getDouble(String key) {
        Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            return Double.parseDouble(properties.getProperty(key));
        } else {
            log.info("Not found parameter " + key + " in configuration file");
            return null;
        }
    }

    public Double getDouble(String key, Double defaultValue) {
            return defaultValue;
    }

    public Double getDouble(DefinedSystemParameter definedParameter) {
        return (Double) definedParameter.getDefaultValue();
    }

    public Date getDate(String key) {
        Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            // A new SimpleDateFormat is built on each call because instances keep mutable parsing
            // state and are not safe to share between threads.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            try {
                // Unparseable text is logged with its stack trace and turned into null, so callers
                // see the same result as for a missing key.
                return format.parse(properties.getProperty(key));
            } catch (ParseException ex) {
                log.error(ex.getMessage(), ex);
                return null;
            }
        } else {
            log.info("Not found parameter " + key + " in configuration file");
            return null;
        }
    }

    public Date getDate(String key, Date defaultValue) {
            return defaultValue;
    }

    public Date getDate(DefinedSystemParameter definedParameter) {
        return (Date) definedParameter.getDefaultValue();
    }
    
}
