/*
 * Wraps a process id string; null, empty or whitespace-only input throws
 * ParametrizedEmptyPropertyException, and any other value is stored trimmed.
 */
package com.valdador.pwfl.calendar.processReservation.domain;

import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;

import org.apache.commons.lang3.StringUtils;

public record ProcessId(
        String processId
) {

    public ProcessId {
        if (StringUtils.isBlank(processId)) {
            throw new ParametrizedEmptyPropertyException("processId");
        }
        processId = processId.trim();
    }
}
