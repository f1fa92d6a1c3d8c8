package com.valdador.pwfl.util;

import com.valdador.pwfl.search.sql.SQLBuilder;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;

/**
 * Runs Criteria, HQL and native queries in the session of the current transaction.
 */
public interface QueryExecutor {

	Session getSession();

	List findByCriteria(DetachedCriteria dc);

	List findByCriteria(DetachedCriteria dc, Integer start, Integer limit);

	Object findOne(DetachedCriteria dc);

	List list(SQLQuery sql);

	SQLQuery createSQLQuery(String query);

	void update(Object entity);

	void save(Object entity);

	/**
	 * Runs the builder's count query (result column "cnt") with its filter values and parameters.
	 */
	Long count(SQLBuilder builder);

	SQLQuery createSQLQuery(SQLBuilder builder);

	SQLQuery createSQLQuery(SQLBuilder builder, Integer start, Integer limit);

	Query createQuery(String query);
}
