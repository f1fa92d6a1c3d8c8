/*
 * Calendar set name that must contain non-blank text and is kept trimmed.
 */
package com.valdador.pwfl.calendar.calendarSet.domain;

import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;

import org.apache.commons.lang3.StringUtils;

public record Name(String name) {

    public Name {
        if (StringUtils.isBlank(name)) {
            throw new ParametrizedEmptyPropertyException("name");
        }
        // Trimming follows the blank check, so "  Work  " becomes "Work".
        name = name.trim();
    }

}
