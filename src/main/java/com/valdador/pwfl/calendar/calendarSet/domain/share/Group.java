/*
 * Group share target whose id must be non-blank and is stored trimmed.
 */
package com.valdador.pwfl.calendar.calendarSet.domain.share;

import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;

import org.apache.commons.lang3.StringUtils;

public record Group(String groupId) implements ShareTarget {

    public Group {
        if (StringUtils.isBlank(groupId)) {
            throw new ParametrizedEmptyPropertyException("groupId");
        }
        groupId = groupId.trim();
    }

    /**
     * The trimmed group id doubles as the target's name.
     */
    @Override
    public String name() {
        return this.groupId;
    }

}
