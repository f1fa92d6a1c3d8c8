package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.administration.configuration.exception.DecryptingException;
import com.valdador.pwfl.crypt.BasicDataCrypter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Read-only copy of a system parameter, as cached and as sent to the browser. Made from a missing
 * parameter (null) it holds no key and no value, and every value reader returns null.
 */
public record SystemParameterDto(String key, ParameterType parameterType, String valueString)
        implements Comparable<SystemParameterDto> {

    public SystemParameterDto(SystemParameter parameter) {
        this(parameter != null ? parameter.getKey() : null,
                parameter != null ? parameter.getParameterType() : null,
                parameter != null ? parameter.getValueString() : null);
    }

    public static SystemParameterDto create(SystemParameter parameter) {
        return new SystemParameterDto(parameter);
    }

    /**
     * By key (a missing key first), the order in which the history view sends public parameters.
     */
    @Override
    public int compareTo(SystemParameterDto other) {
        return java.util.Comparator.nullsFirst(java.util.Comparator.<String>naturalOrder()).compare(key, other.key);
    }

    public Boolean valueBool() {
        return valueString != null ? Boolean.valueOf(valueString) : null;
    }

    public Long valueLong() {
        return valueString != null && !valueString.isBlank() ? Long.valueOf(valueString.trim()) : null;
    }

    public Double valueDouble() {
        return valueString != null && !valueString.isBlank() ? Double.valueOf(valueString.trim()) : null;
    }

    /**
     * Dates are stored as yyyy-MM-dd.
     */
    public Date valueDate() {
        if (valueString == null || valueString.isBlank()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(valueString);
        } catch (ParseException e) {
            throw new IllegalStateException("Parameter [" + key + "] is not a date: " + valueString, e);
        }
    }

    /**
     * The value of a PASSWORD parameter is stored encrypted (enc: prefix) or, when entered
     * directly in the database, as plain text.
     */
    public String getDescryptedValueString() {
        if (valueString == null) {
            return null;
        }
        try {
            return BasicDataCrypter.decryptIfNeeded(valueString);
        } catch (Exception e) {
            throw new DecryptingException("Cannot decrypt value of parameter [" + key + "]", e);
        }
    }
}
