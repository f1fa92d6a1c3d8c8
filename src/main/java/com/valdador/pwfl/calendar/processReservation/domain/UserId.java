/*
 * Wraps a user id; null or blank input throws ParametrizedEmptyPropertyException, but unlike
 * ProcessId the value is kept untrimmed.
 */
package com.valdador.pwfl.calendar.processReservation.domain;

import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;

import org.apache.commons.lang3.StringUtils;

public record UserId(
        String userId
) {

    public UserId {
        if (StringUtils.isBlank(userId)) {
            throw new ParametrizedEmptyPropertyException("userId");
        }
    }
}
