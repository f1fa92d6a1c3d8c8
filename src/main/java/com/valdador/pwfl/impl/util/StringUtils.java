package com.valdador.pwfl.impl.util;

/**
 * String helpers of the assistant.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True when the text holds a character other than whitespace.
     */
    public static boolean isNotBlank(String text) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(text);
    }
}
