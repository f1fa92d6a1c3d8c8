package com.valdador.pwfl.web.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Reading request values.
 */
public class ServletUtils {

    /**
     * The number in the given text; null when the text is blank.
     */
    public static Long readLong(String value) {
        return StringUtils.isNotBlank(value) ? Long.valueOf(value.trim()) : null;
    }
}
