package com.valdador.pwfl.search.sql;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A condition given as SQL text, without values.
 */
@Getter
@AllArgsConstructor
public class RawSQLFilter implements SQLFilter {

    private final String sql;

    @Override
    public String getCondition(String parameterName) {
        return sql;
    }

    @Override
    public Object getValue() {
        return null;
    }
}
