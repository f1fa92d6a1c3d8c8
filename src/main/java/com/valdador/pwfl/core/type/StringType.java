/*
 * Text type whose convert turns any non-null value into its toString form and keeps null as null.
 */
package com.valdador.pwfl.core.type;

import com.valdador.pwfl.core.type.support.JsonTypeBase;

/**
 * Text values.
 */
public class StringType extends JsonTypeBase<String> {

    StringType() {
        super("string", String.class);
    }

    @Override
    public String convert(Object value) {
        return value == null ? null : value.toString();
    }

}
