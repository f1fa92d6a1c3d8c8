package com.valdador.pwfl.search.sql;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Column equal to a value (in a collection of values; null when the value is null).
 */
@Data
@AllArgsConstructor
public class SimpleSQLFilter implements SQLFilter {

    private String column;

    private Object value;

    @Override
    public String getCondition(String parameterName) {
        if (value == null) {
            return column + " is null";
        }
        if (value instanceof Collection) {
            return column + " in (:" + parameterName + ")";
        }
        return column + " = :" + parameterName;
    }
}
