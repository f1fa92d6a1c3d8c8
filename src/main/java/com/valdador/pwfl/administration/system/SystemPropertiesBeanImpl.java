/*
 * Reads system parameters as typed values. Each getter tries the cached database parameter first,
 * then Shark's configuration properties, and returns null when both miss. Overloads taking a
 * default return it only in that case, and those taking a DefinedSystemParameter pass its key and
 * default. A password that fails to decrypt falls back to the configuration file.
 */
package com.valdador.pwfl.administration.system;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameterDto;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.administration.configuration.exception.DecryptingException;
import com.valdador.pwfl.shark.SharkHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor(onConstructor = @__({@Autowired}))
public class SystemPropertiesBeanImpl implements SystemPropertiesBean {

    private final SystemParameterService systemParameterService;
    private final SharkHelper sharkHelper;

    // Example: a key with no row but a Shark property "x" returns "x"; a key in neither source
    // returns null after two info log lines.
    public String getString(String key) {
        SystemParameterDto param = systemParameterService.getParameterFromCache(key);
        if (param != null) {
            return param.valueString();
        }
        log.info("Not found parameter " + key + " in database");
        Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            return properties.getProperty(key);
        }
        
        log.info("Not found parameter " + key + " in configuration file");
        return null;
    }

    public String getString(String key, String defaultValue) {
        String param = getString(key);
        if (param == null) {
            return defaultValue;
        }
        return param;
    }

    @Override
    public String getString(DefinedSystemParameter definedParameter) {
        Object defaultValue = definedParameter.getDefaultValue();
        // The default is passed as its string form, so a Long default of 5 becomes "5".
        return this.getString(definedParameter.getKey(), 
                defaultValue != null ? defaultValue.toString() : null);
    }

    // A cached value that cannot be decrypted is treated as missing, and the configuration file is
    // tried. A decrypted null becomes an empty string, so the default overloads will not replace
    // it.
    public String getPassword(String key) {
        SystemParameterDto param = systemParameterService.getParameterFromCache(key);
        if (param != null && canDecrypt(param)) {
            Object value = param.getDescryptedValueString();
            return value != null ? value.toString() : "";
        }
        log.info("Not found parameter " + key + " in database");
        Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            return properties.getProperty(key);
        }
        log.info("Not found parameter " + key + " in configuration file");
        return null;
    }

    // Non-PASSWORD parameters always count as decryptable. For PASSWORD ones, decryption is
    // attempted only to see whether it throws, and its result is discarded.
    public Boolean canDecrypt(SystemParameterDto parameter) {
        try {
            if (parameter.parameterType() == ParameterType.PASSWORD) {
                parameter.getDescryptedValueString();
            }
            return true;
        } catch (DecryptingException ex) {
            log.error(ex.getMessage(), ex);
            return false;
        }
    }

    public String getPassword(String key, String defaultValue) {
        String param = getPassword(key);
        if (param == null) {
            return defaultValue;
        }
        return param;
    }

    public String getPassword(DefinedSystemParameter definedParameter) {
        Object defaultValue = definedParameter.getDefaultValue();
        return this.getPassword(definedParameter.getKey(), 
                defaultValue != null ? defaultValue.toString() : null);
    }

    public Boolean getBoolean(String key) {
        SystemParameterDto param = systemParameterService.getParameterFromCache(key);
        if (param != null) {
            return param.valueBool();
        }
        log.info("Not found parameter " + key + " in database");
        Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            // Property text other than "true" (ignoring case) reads as false, per
            // Boolean.parseBoolean.
            return Boolean.parseBoolean(properties.getProperty(key));
        }
        log.info("Not found parameter " + key + " in configuration file");
        return null;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Boolean param = getBoolean(key);
        if (param == null) {
            return defaultValue;
        }
        return param;
    }

    @Override
    public Boolean getBoolean(DefinedSystemParameter definedParameter) {
        // The defined default is cast, so it must be a Boolean or null.
        return this.getBoolean(definedParameter.getKey(), 
                (Boolean) definedParameter.getDefaultValue());
    }

    @Override
    public Long getLong(String key) {
        SystemParameterDto param = systemParameterService.getParameterFromCache(key);
        if (param != null) {
            return param.valueLong();
        }
        log.info("Not found parameter " + key + " in database");
        Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            // Property text that is not a whole number makes Long.parseLong throw
            // NumberFormatException, which is not caught here.
            return Long.parseLong(properties.getProperty(key));
        }
        log.info("Not found parameter " + key + " in configuration file");
        return null;
    }

    public Long getLong(String key, Long defaultValue) {
        Long param = getLong(key);
        if (param == null) {
            return defaultValue;
        }
        return param;
    }

    @Override
    public Long getLong(DefinedSystemParameter definedParameter) {
        // The defined default must be a Long or null for this cast to succeed.
        return this.getLong(definedParameter.getKey(), 
                (Long) definedParameter.getDefaultValue());
    }

    public Double getDouble(String key) {
        SystemParameterDto param = systemParameterService.getParameterFromCache(key);
        if (param != null) {
            return param.valueDouble();
        }
        log.info("Not found parameter " + key + " in database");
        Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            // Malformed text makes Double.parseDouble throw NumberFormatException out of this
            // method.
            return Double.parseDouble(properties.getProperty(key));
        }
        log.info("Not found parameter " + key + " in configuration file");
        return null;
    }

    public Double getDouble(String key, Double defaultValue) {
        Double param = getDouble(key);
        if (param == null) {
            return defaultValue;
        }
        return param;
    }

    public Double getDouble(DefinedSystemParameter definedParameter) {
        return this.getDouble(definedParameter.getKey(), 
                (Double) definedParameter.getDefaultValue());
    }

    public Date getDate(String key) {
        SystemParameterDto param = systemParameterService.getParameterFromCache(key);
        if (param != null) {
            return param.valueDate();
        }
        log.info("Not found parameter " + key + " in database");
        Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            // Configuration-file dates must be in yyyy-MM-dd form. The format is lenient by
            // default, so month 13 rolls into the next year instead of failing.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                return format.parse(properties.getProperty(key));
            } catch (ParseException ex) {
                // Unparseable text returns null, which lets getDate(key, default) supply the
                // default.
                log.error(ex.getMessage(), ex);
                return null;
            }
        }
        log.info("Not found parameter " + key + " in configuration file");
        return null;
    }

    public Date getDate(String key, Date defaultValue) {
        Date param = getDate(key);
        if (param == null) {
            return defaultValue;
        }
        return param;
    }

    public Date getDate(DefinedSystemParameter definedParameter) {
        return this.getDate(definedParameter.getKey(), 
                (Date) definedParameter.getDefaultValue());
    }
    
}
