/*
 * Runs native SQL assembled from an SQLBuilder through Hibernate and returns the rows as maps or
 * as instances of a given class, optionally paged and with a total count. The four public
 * overloads delegate to one private find. Its cnt flag decides whether the result is a plain List
 * or a CountedResult, and each overload casts the returned Object back to match. The private find
 * appends the where clause, takes the count, appends the order clause, then binds filter values,
 * named parameters and scalars before applying the result transformer and paging.
 */
package com.valdador.pwfl.search.sql;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Provides(SQLFinder.class)
public class SQLFinderImpl implements SQLFinder {

    private static final Logger log = LoggerFactory.getLogger(SQLFinderImpl.class);

    @Autowired
    private QueryExecutor qe;

    @Override
    public List<Map<String, Object>> find(SQLBuilder builder) {
        return (List<Map<String, Object>>) find(builder, null, null, null, false);
    }

    public CountedResult<Map<String, Object>> find(SQLBuilder builder, Integer start, Integer limit) {
        return (CountedResult<Map<String, Object>>) find(builder, null, start, limit, true);
    }

    public <T> List<T> find(SQLBuilder builder, Class<T> type) {
        return (List<T>) find(builder, type, null, null, false);
    }

    public <T> CountedResult<T> find(SQLBuilder builder, Class<T> type, Integer start, Integer limit) {
        return (CountedResult<T>) find(builder, type, start, limit, true);
    }

    private Object find(SQLBuilder builder, Class<?> type, Integer start, Integer limit, boolean cnt) {
        StringBuilder query = new StringBuilder(builder.getQuery());
        buildFilters(query, builder.getFilters());
        Long count = null;
        // The count is taken before the order clause is appended, so the counting subquery wraps
        // the filtered but unsorted SQL. It ignores start and limit and so gives the total number
        // of matching rows. For example, with 57 matches, start 20 and limit 10, the call returns
        // rows 21 to 30 with a count of 57.
        if (cnt) {
            count = getCount(query, builder);
        }
        buildOrder(query, builder.getSorters());

        log.info("Wygenerowane zapytanie: {}", query);

        SQLQuery sql = qe.createSQLQuery(query.toString());
        SQLQueryBuilder.setFilterValues(sql, builder.getFilters());
        setParameters(sql, builder.getParameters(), builder.getParametersList());
        setScalars(sql, builder.getScalars());
        // With a type, each row is mapped by column alias onto that class through
        // AliasTransformer. Without one, ALIAS_TO_ENTITY_MAP turns each row into a map from alias
        // to value.
        if (type != null) {
            sql.setResultTransformer(new AliasTransformer(type));
        } else {
            sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        }
        if (start != null) sql.setFirstResult(start);
        if (limit != null) sql.setMaxResults(limit);

        List<?> list = sql.list();
        if (cnt) {
            return getCountedResult(list, count, type);
        }
        return list;

    }

    private <T> CountedResult<T> getCountedResult(List list, Long count, Class<T> type) {
        return new CountedResult(count, list);
    }

    private Long getCount(StringBuilder query, SQLBuilder builder) {
        String countQuery = new String(query);
        SQLQuery count = qe.createSQLQuery("select count(*) as cnt from (" + countQuery + ") as data ");
        // The count query contains the same placeholders as the main query, so the filter values
        // and parameters must be bound here as well.
        SQLQueryBuilder.setFilterValues(count, builder.getFilters());
        setParameters(count, builder.getParameters(), builder.getParametersList());
        count.addScalar("cnt", StandardBasicTypes.LONG);
        return (Long) count.uniqueResult();
    }

    /**
     * Both maps must be non-null because their key sets are iterated. Values in parametersList are
     * bound with setParameterList so that a whole collection fills one named placeholder.
     */
    private void setParameters(SQLQuery sql, Map<String, Object> parameters, Map<String, Collection<Object>> parametersList) {
        for (String alias : parameters.keySet()) {
            sql.setParameter(alias, parameters.get(alias));
        }
        for (String alias : parametersList.keySet()) {
            sql.setParameterList(alias, parametersList.get(alias));
        }
    }

    private void buildOrder(StringBuilder query, List<Sorter> sorters) {
        // The keyword is added only when there is at least one sorter. SQLQueryBuilder.buildOrder
        // writes the sort expressions themselves.
        if (sorters != null && !sorters.isEmpty()) {
            query.append(" order by ");
        }
        SQLQueryBuilder.buildOrder(query, sorters);
    }

    private void buildFilters(StringBuilder query, List<SQLFilter> filters) {
        // As with ordering, the keyword appears only for a non-empty filter list, and
        // SQLQueryBuilder.buildWhere writes the conditions.
        if (filters != null && !filters.isEmpty()) {
            query.append(" where ");
        }
        SQLQueryBuilder.buildWhere(query, filters);
    }

    private void setScalars(SQLQuery sql, Map<String, Type> scalars) {
        for (String alias : scalars.keySet()) {
            sql.addScalar(alias, scalars.get(alias));
        }
    }

}
