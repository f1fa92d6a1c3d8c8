package com.valdador.pwfl.search.sql;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Order;

/**
 * Criteria order by an SQL expression (a column name) written into the query as it is.
 */
public class NativeSQLOrder extends Order {

    private final String sql;
    private final boolean ascending;

    public NativeSQLOrder(String sql, boolean ascending) {
        super(sql, ascending);
        this.sql = sql;
        this.ascending = ascending;
    }

    @Override
    public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) {
        return sql + (ascending ? " asc" : " desc");
    }
}
