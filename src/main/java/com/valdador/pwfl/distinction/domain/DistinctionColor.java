package com.valdador.pwfl.distinction.domain;

import com.valdador.pwfl.distinction.exception.InvalidColorException;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Colour of a distinction as hex text ("#RRGGBB" or "#RGB"); blank means no colour.
 */
public record DistinctionColor(String hexColor) {

    private static final Pattern HEX = Pattern.compile("^#?([0-9a-fA-F]{3}|[0-9a-fA-F]{6})$");

    public DistinctionColor {
        hexColor = StringUtils.trimToEmpty(hexColor);
        if (!hexColor.isEmpty() && !HEX.matcher(hexColor).matches()) {
            throw new InvalidColorException();
        }
    }
}
