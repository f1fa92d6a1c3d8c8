/*
 * Non-empty list of conditions. A null or empty list throws, naming conditions; otherwise an
 * unmodifiable copy is kept, so later edits to the caller's list do not show.
 */
package com.valdador.pwfl.distinction.domain;

import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public record VariableValue(
        List<Condition> conditions
) {
    public VariableValue {
        if (CollectionUtils.isEmpty(conditions)) {
            throw new ParametrizedEmptyPropertyException("conditions");
        }
        conditions = List.copyOf(conditions);
    }
}
