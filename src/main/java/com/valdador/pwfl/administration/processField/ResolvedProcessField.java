/*
 * Immutable result row pairing a variable's id and names with its formatted value and extended
 * type.
 */
package com.valdador.pwfl.administration.processField;

import com.valdador.pwfl.workflow.variable.type.ExtendedVariableType;

public record ResolvedProcessField(String variableId, String name, String translatedName, String displayValue,
                                    ExtendedVariableType extendedVariableType) {
}
