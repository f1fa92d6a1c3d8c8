package com.valdador.pwfl.util;

import org.apache.commons.lang3.ClassUtils;

public final class CastUtils {

    private CastUtils() {
    }

    /**
     * Whether the text parses as a value of the given type, int or float (primitive or wrapper);
     * any other type accepts every text but null.
     */
    public static boolean isParseableToType(String value, Class<?> type) {
        if (value == null) {
            return false;
        }
        Class<?> wrapper = ClassUtils.primitiveToWrapper(type);
        String text = value.trim();
        try {
            if (wrapper == Integer.class) {
                Integer.parseInt(text);
            } else if (wrapper == Float.class) {
                Float.parseFloat(text);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
