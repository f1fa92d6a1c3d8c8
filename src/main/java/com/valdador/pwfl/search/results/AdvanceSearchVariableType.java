/*
 * Kinds of search variable, resolved from an extended-type name by exact constant match, with
 * NORMAL as the fallback.
 */
package com.valdador.pwfl.search.results;

public enum AdvanceSearchVariableType {
    NORMAL,
    USER,
    DEADLINE,
    PASSWORD,
    LINK;

    public static AdvanceSearchVariableType getFromExtendedType(String extendedType) {
        try {
            return AdvanceSearchVariableType.valueOf(extendedType);
        } catch (Exception e) {
            return AdvanceSearchVariableType.NORMAL;
        }
    }
}
