package com.valdador.pwfl.search.sql;

import com.valdador.pwfl.search.Sorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.type.Type;

/**
 * A native query with its filters, sorting, named parameters and typed result columns (scalars).
 */
@Getter
@Setter
@NoArgsConstructor
public class SQLBuilder {

    private String query;

    /**
     * Query giving the number of all matching rows as column "cnt"; when none is set, the rows of
     * the built query are counted.
     */
    private String countQuery;

    private List<SQLFilter> filters = new ArrayList<>();

    private List<Sorter> sorters = new ArrayList<>();

    private Map<String, Type> scalars = new LinkedHashMap<>();

    private Map<String, Object> parameters = new LinkedHashMap<>();

    private Map<String, Collection<Object>> parametersList = new LinkedHashMap<>();

    public SQLBuilder(String query) {
        this.query = query;
    }

    public String getCountQuery() {
        return countQuery != null ? countQuery : "select count(*) as cnt from (" + buildQuery() + ") q";
    }

    public void addFilter(SQLFilter filter) {
        filters.add(filter);
    }

    public void addScalar(String alias, Type type) {
        scalars.put(alias, type);
    }

    public void addScalar(String alias, com.valdador.pwfl.support.hibernate.type.Type type) {
        scalars.put(alias, type.get());
    }

    /**
     * The query with the where clause of the filters and the order by clause of the sorters.
     */
    public String buildQuery() {
        return buildQuery(query);
    }

    /**
     * The given query with the where clause of the filters and the order by clause of the sorters.
     */
    public String buildQuery(String baseQuery) {
        StringBuilder sql = new StringBuilder(baseQuery);
        if (filters != null && !filters.isEmpty()) {
            sql.append(" where ");
            SQLQueryBuilder.buildWhere(sql, filters);
        }
        if (sorters != null && !sorters.isEmpty()) {
            sql.append(" order by ");
            SQLQueryBuilder.buildOrder(sql, sorters);
        }
        return sql.toString();
    }
}
