/*
 * getCondition returns the stored SQL whatever parameter name it is given. Because getValue is
 * null, the default getParameters of SQLFilter yields an empty map, so nothing is bound.
 */
package com.valdador.pwfl.search.sql;

import com.valdador.pwfl.archive.search.IndexFilter;

import lombok.AllArgsConstructor;

/**
 * A condition given as SQL text, without values.
 */
@AllArgsConstructor
public class RawSQLFilter implements SQLFilter, IndexFilter {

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
