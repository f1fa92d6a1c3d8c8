/*
 * Identifies a set's owner by a user id that must be non-blank and is stored trimmed.
 */
package com.valdador.pwfl.calendar.calendarSet.domain;

import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;

import org.apache.commons.lang3.StringUtils;

public record Owner(String userId) {

    public Owner {
        if (StringUtils.isBlank(userId)) {
            throw new ParametrizedEmptyPropertyException("userId");
        }
        // Trimming keeps owner comparisons in the repository from failing over stray spaces.
        userId = userId.trim();
    }

}
