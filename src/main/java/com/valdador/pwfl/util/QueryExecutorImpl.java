/*
 * Runs Hibernate Criteria queries and native SQL on the session bound to the current transaction.
 * The class-level @Transactional lets getCurrentSession find a session for public calls made
 * through the Spring proxy. The SQLBuilder methods take the query text, filters, named parameters,
 * list parameters and scalar types from the builder. They either return a prepared, unexecuted
 * SQLQuery or, for count, run a count query at once.
 */
package com.valdador.pwfl.util;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLQueryBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Provides(QueryExecutor.class)
public class QueryExecutorImpl implements QueryExecutor {

	private static final Logger log = LoggerFactory.getLogger(QueryExecutorImpl.class);

	/**
	 * Filled in by Spring, and setSessionFactory can replace it.
	 */
	@Autowired
	private SessionFactory sf;

	/**
	 * Metoda wstrzyknięcia hibernate contextu.
	 */
	public void setSessionFactory(SessionFactory sf) {
		this.sf = sf;
	}

	/**
	 * Metoda pobierająca aktualną sesję Hibernate.
	 */
	@Override
	public Session getSession() {
		// Every other method gets its session here, so all work shares the session of the ongoing
		// transaction.
		return this.sf.getCurrentSession();
	}

	/**
	 * Metoda do pobierania listy obiektów przy użyciu <b>Criteria Query</b>.
	 */
	@Override
	public List findByCriteria(DetachedCriteria dc) {
		return findByCriteria(dc, null, null);
	}

	/**
	 * Metoda do pobierania listy obiektów przy użyciu <b>Criteria Query</b>.
	 */
	@Override
	public List findByCriteria(DetachedCriteria dc, Integer start, Integer limit) {
		// A DetachedCriteria is built without a session, and getExecutableCriteria binds it to the
		// current one. A null start or limit leaves the offset or row cap unset.
		Criteria crit = dc.getExecutableCriteria(getSession());
		if (start != null)
			crit.setFirstResult(start);
		if (limit != null)
			crit.setMaxResults(limit);

		return crit.list();
	}

	/**
	 * Metoda do pobierania pojedynczego obiektu przy użyciu <b>Criteria Query</b>.
	 */
	@Override
	public Object findOne(DetachedCriteria dc) {
		Criteria crit = dc.getExecutableCriteria(getSession());
		// uniqueResult gives null when there is no row and throws when more than one row matches.
		return crit.uniqueResult();
	}

	public void executeUpdate(String query) {
		// The affected row count returned by executeUpdate is discarded.
		getSession().createSQLQuery(query).executeUpdate();
	}

	/**
	 * Metoda do pobierania listy obiektów przy użyciu <b>SQL Query</b>. Uwaga, zwraca listę instancji
	 * Map<String, Object> gdzie key to określona w aliasie nazwa atrybutu obiektu.
	 */
	public List list(String query) {
		return getSession().createSQLQuery(query).setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP).list();
	}

	@Override
	public List list(SQLQuery sql) {
		return sql.list();
	}

	@Override
	public SQLQuery createSQLQuery(String query) {
		return getSession().createSQLQuery(query);
	}

	private void setParameters(SQLQuery sql, Map<String, Object> parameters) {
		// Each map key is used as a named parameter in the SQL, and Hibernate infers the bound
		// type from the value.
		for (String alias : parameters.keySet())
			sql.setParameter(alias, parameters.get(alias));
	}

	private Map<String, Object[]> castParametersList(Map<String, Collection<Object>> parametersList) {
		// Each collection becomes an Object array so that setParameterList can expand it into an
		// IN list.
		return parametersList.entrySet()
				.stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toArray()));
	}

	private void setParametersList(SQLQuery sql, Map<String, Object[]> parametersList) {
		for (String alias : parametersList.keySet())
			sql.setParameterList(alias, parametersList.get(alias));
	}

	private void setScalars(SQLQuery sql, Map<String, Type> scalars) {
		// Declares the Hibernate type for each aliased result column.
		for (String alias : scalars.keySet())
			sql.addScalar(alias, scalars.get(alias));
	}

	public void executeUpdate(SQLQuery sql) {
		sql.executeUpdate();
	}

	@Override
	public void update(Object entity) {
		getSession().update(entity);
	}

	@Override
	public void save(Object entity) {
		getSession().save(entity);
	}

	@Override
	public Long count(SQLBuilder builder) {
		// zapytanie podliczające aby można było ustawić paginację
		String countQuery = builder.getCountQuery();
		// The count query binds the same filters and parameters as the main query, so the count
		// matches the rows that query would return.
		SQLQuery count = createSQLQuery(countQuery);
		SQLQueryBuilder.setFilterValues(count, builder.getFilters());
		setParameters(count, builder.getParameters());
		setParametersList(count, castParametersList(builder.getParametersList()));
		// Only the "cnt" column is declared, and as LONG, which makes the Long cast on the result
		// valid.
		count.addScalar("cnt", StandardBasicTypes.LONG);
		log.trace("Count: {}", count.getQueryString());

		return (Long) count.uniqueResult();
	}

	@Override
	public SQLQuery createSQLQuery(SQLBuilder builder) {
		return createSQLQuery(builder, null, null);
	}

	@Override
	public SQLQuery createSQLQuery(SQLBuilder builder, Integer start, Integer limit) {
		String query = builder.buildQuery();
		log.trace("Zapytanie: " + query);
		SQLQuery sql = getSession().createSQLQuery(query);
		// Filter values, named parameters, parameter lists and scalars must be set before the
		// caller runs the query.
		SQLQueryBuilder.setFilterValues(sql, builder.getFilters());
		setParameters(sql, builder.getParameters());
		setParametersList(sql, castParametersList(builder.getParametersList()));
		setScalars(sql, builder.getScalars());
		// start is the zero-based first row and limit is the maximum row count. Either one left
		// null puts no bound on that side.
		if (start != null) {
			sql.setFirstResult(start);
		}
		if (limit != null) {
			sql.setMaxResults(limit);
		}
		return sql;
	}

	@Override
	public Query createQuery(String query) {
		return getSession().createQuery(query);
	}

}
