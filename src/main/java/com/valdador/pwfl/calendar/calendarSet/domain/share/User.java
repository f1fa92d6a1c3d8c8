/*
 * User share target, distinct from the administration User entity, with a non-blank trimmed user
 * id.
 */
package com.valdador.pwfl.calendar.calendarSet.domain.share;

import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;

import org.apache.commons.lang3.StringUtils;

public record User(String userId) implements ShareTarget {

    public User {
        if (StringUtils.isBlank(userId)) {
            throw new ParametrizedEmptyPropertyException("userId");
        }
        userId = userId.trim();
    }

    /**
     * The trimmed user id doubles as the target's name.
     */
    @Override
    public String name() {
        return this.userId;
    }

}
