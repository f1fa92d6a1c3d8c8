/*
 * Non-blank variable identifier. Null, empty or whitespace-only input throws
 * ParametrizedEmptyPropertyException naming variableId; otherwise the value is stored trimmed.
 */
package com.valdador.pwfl.distinction.domain;

import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;

import org.apache.commons.lang3.StringUtils;

public record VariableId(
        String variableId
) {
    public VariableId {
        if (StringUtils.isBlank(variableId)) {
            throw new ParametrizedEmptyPropertyException("variableId");
        }
        variableId = variableId.trim();
    }
}
