/*
 * A name value that rejects null, empty or whitespace-only input by throwing
 * ParametrizedEmptyPropertyException with the property name. Any other input is stored trimmed, so
 * "  x " becomes "x".
 */
package com.valdador.pwfl.distinction.domain;

import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;

import org.apache.commons.lang3.StringUtils;

public record VariableName(String variableName) {

    public VariableName {
        if (StringUtils.isBlank(variableName)) {
            throw new ParametrizedEmptyPropertyException("variableName");
        }
        variableName = variableName.trim();
    }
}
