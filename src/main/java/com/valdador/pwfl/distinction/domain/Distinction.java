/*
 * Immutable domain form of a distinction rule that wraps stored columns in value types, so
 * validation runs when those are built. Lombok supplies getters and a constructor taking all
 * fields in declaration order.
 */
package com.valdador.pwfl.distinction.domain;

import com.valdador.pwfl.distinction.VariableDistinguishDisplayFormat;
import com.valdador.pwfl.distinction.VariableDistinguishDisplayType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class Distinction {

    private final VariableId variableId;
    private final VariableDistinguishDisplayType variableViewType;
    private final VariableDistinguishDisplayFormat variableFormat;
    private final VariableValue variableValue;
    private final ViewId viewId;
    private final DistinctionColor color;
    private final DistinctionColor backgroundColor;
    private final DistinctionIcon distinctionIcon;

}
