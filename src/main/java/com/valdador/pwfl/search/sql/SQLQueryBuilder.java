package com.valdador.pwfl.search.sql;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;

/**
 * Writes the where and order by parts of native queries and binds the filters' values. The n-th
 * filter's value is the parameter "filter" + n, so building and binding must get the same list.
 */
public final class SQLQueryBuilder {

    private static final String PARAMETER_PREFIX = "filter";

    private SQLQueryBuilder() {
    }

    /**
     * Appends the filters' conditions joined with "and" (the "where" keyword is the caller's).
     */
    public static void buildWhere(StringBuilder query, List<? extends SQLFilter> filters) {
        if (filters == null) {
            return;
        }
        for (int i = 0; i < filters.size(); i++) {
            if (i > 0) {
                query.append(" and ");
            }
            query.append("(").append(filters.get(i).getCondition(PARAMETER_PREFIX + i)).append(")");
        }
    }

    /**
     * Appends the sort terms separated by commas (the "order by" keywords are the caller's).
     */
    public static void buildOrder(StringBuilder query, List<Sorter> sorters) {
        if (sorters == null) {
            return;
        }
        for (int i = 0; i < sorters.size(); i++) {
            Sorter sorter = sorters.get(i);
            if (i > 0) {
                query.append(", ");
            }
            query.append(sorter.getProperty()).append(sorter.getDirection() == SortDirection.DESC ? " desc" : " asc");
        }
    }

    public static void setFilterValues(SQLQuery sql, List<? extends SQLFilter> filters) {
        if (filters == null) {
            return;
        }
        for (int i = 0; i < filters.size(); i++) {
            for (Map.Entry<String, Object> parameter : filters.get(i).getParameters(PARAMETER_PREFIX + i).entrySet()) {
                Object value = parameter.getValue();
                if (value instanceof Collection) {
                    sql.setParameterList(parameter.getKey(), (Collection<?>) value);
                } else if (value != null) {
                    sql.setParameter(parameter.getKey(), value);
                }
            }
        }
    }
}
