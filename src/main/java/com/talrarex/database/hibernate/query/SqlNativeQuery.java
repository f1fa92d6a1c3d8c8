/*
 * Base for native SQL queries. Subclasses supply generateBaseQuery, which builds a fresh SQLQuery
 * with its parameters bound, and logQuery. Each execution builds the query, logs it through
 * Exceptions.safe, adds any declared scalars and paging, then runs it. Results come back as an
 * update count, alias-to-bean objects, alias-keyed maps or a single value. Each operation has a
 * session-less form, which runs the Session form inside TransactionWrapper's
 * doInHibernateTransaction, and a Session form for use inside a transaction the caller already
 * holds.
 */
package com.talrarex.database.hibernate.query;

import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.Exceptions;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.hibernate.type.Type;

@Slf4j
@NoArgsConstructor(access=AccessLevel.PROTECTED)
public abstract class SqlNativeQuery {
	
	
	/**
	 * Two ways to declare result columns. addScalars checks the map first, so when both are set
	 * the table is ignored, and when neither is set no scalars are added.
	 */
	private Map<String,Type> scalarsMap;
	private Object[][] scalarsTable;
	
	protected SqlNativeQuery(Map<String,Type> scalars) {
		this.scalarsMap = scalars;
	}
	
	protected SqlNativeQuery(Object[][] scalars) {
		this.scalarsTable = scalars;
	}
	
	/**
	 * Null or non-positive values leave that limit off. firstResult is zero-based, so firstResult
	 * 40 with maxResults 20 returns rows 41 to 60.
	 */
	private static SQLQuery addLimits(SQLQuery sqlQuery, Integer firstResult, Integer maxResults) {
		// Set max results and offset
		if(firstResult !=null && firstResult>0) {
			sqlQuery.setFirstResult(firstResult);
		}
		if(maxResults !=null && maxResults >0) {
			sqlQuery.setMaxResults(maxResults);
		}
		return sqlQuery;
	}
	
	public final int executeUpdate() throws HibernateException {
		return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<Integer>) session -> SqlNativeQuery.this.executeUpdate(session));
	}
	
	/**
	 * Returns the affected-row count from executeUpdate. No paging is applied here.
	 */
	public final int executeUpdate(Session session) throws HibernateException {
    	SQLQuery sqlQuery = generateAndLogBaseQuery(session);
    	return addScalars(sqlQuery).executeUpdate();
	}

	/**
	 * The int overloads box into the Integer ones. A primitive cannot be null, so only zero or a
	 * negative value turns paging off.
	 */
	public final <T> List<T> list(Class<T> resultBean, int firstResult, int maxResults) throws HibernateException {
		return list(resultBean, (Integer)firstResult, (Integer)maxResults);
	}
	
	public final <T> List<T> list(final Class<T> resultBean, final Integer firstResult, final Integer maxResults) throws HibernateException {
		return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<List<T>>) session -> SqlNativeQuery.this.list(session, resultBean, firstResult, maxResults));
	}
	
	public final List<Map<String,Object>> list(int firstResult, int maxResults) {
		return list((Integer)firstResult, (Integer)maxResults);
	}
	
	public final List<Map<String,Object>> list(final Integer firstResult, final Integer maxResults) throws HibernateException {
		return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<List<Map<String,Object>>>) session -> SqlNativeQuery.this.list(session, firstResult, maxResults));
	}
	
	public final <T> List<T> list(Session session, Class<T> resultBean, int firstResult, int maxResults) throws HibernateException {
		return list(session,resultBean, (Integer)firstResult, (Integer)maxResults);
	}
    
	@SuppressWarnings("unchecked")
	public final <T> List<T> list(Session session, Class<T> resultBean, Integer firstResult, Integer maxResults) throws HibernateException {
    	SQLQuery sqlQuery = generateAndLogBaseQuery(session);
		// aliasToBean fills resultBean by matching each column alias to a property name, so the
		// SQL aliases must match the bean's properties.
		sqlQuery.setResultTransformer(Transformers.aliasToBean(resultBean));
		return addScalars(addLimits(sqlQuery, firstResult, maxResults)).list();
	}
    
	public final List<Map<String,Object>> list(Session session, int firstResult, int maxResults) throws HibernateException {
		return list(session, (Integer)firstResult, (Integer)maxResults);
	}
	
    @SuppressWarnings("unchecked")
	public final List<Map<String,Object>> list(Session session, Integer firstResult, Integer maxResults) throws HibernateException {
    	SQLQuery sqlQuery = generateAndLogBaseQuery(session);
    	// Each row becomes a Map keyed by column alias.
    	sqlQuery.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		return addScalars(addLimits(sqlQuery, firstResult, maxResults)).list();
	}
	
	/**
	 * addScalars reads these fields at execution time, so a scalar set assigned here applies to
	 * every later run.
	 */
	public final void setScalars(Map<String,Type> scalars) {
		this.scalarsMap = scalars;
	}
	
	public final void setScalars(Object[][] scalars) {
		this.scalarsTable = scalars;
	}
	
	public final Object uniqueResult() throws HibernateException, NonUniqueResultException {
		return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<Object>) session -> SqlNativeQuery.this.uniqueResult(session));
	}
	
	public final <T> T uniqueResult(Class<T> resultBean) throws HibernateException, NonUniqueResultException {
		return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<T>) session -> SqlNativeQuery.this.uniqueResult(session, resultBean));
	}
	
	/**
	 * Returns null when no row matches, and throws NonUniqueResultException when more than one
	 * does.
	 */
	public final Object uniqueResult(Session session) throws HibernateException, NonUniqueResultException {
    	SQLQuery sqlQuery = generateAndLogBaseQuery(session);
    	return addScalars(sqlQuery).uniqueResult();
	}
	
    public final <T> T uniqueResult(Session session, Class<T> resultBean) throws HibernateException, NonUniqueResultException {
    	SQLQuery sqlQuery = generateAndLogBaseQuery(session);
    	sqlQuery.setResultTransformer(Transformers.aliasToBean(resultBean));
    	// The cast lets a null result through, so no row yields null.
    	return resultBean.cast(addScalars(sqlQuery).uniqueResult());
    }
    
    /**
     * Logging happens after the subclass has built and bound the query, and before scalars and
     * limits are added. Exceptions.safe wraps the logQuery call.
     */
    private SQLQuery generateAndLogBaseQuery(Session session) {
    	SQLQuery query = generateBaseQuery(session);
    	Exceptions.safe(()->logQuery());
    	return query;
    }
    
    /**
     * Called once per execution, so each call must build and return a new SQLQuery from the given
     * session.
     */
    protected abstract SQLQuery generateBaseQuery(Session session) throws HibernateException;
    
    /**
     * In the map form, a null type registers the alias without a type. In the table form, each row
     * is {alias} or {alias, Type}. A non-String first cell leaves the alias null, and a second
     * cell that is not a Type counts as no type. For example, {{"id", LongType.INSTANCE},
     * {"name"}} gives id a long type and registers name without one. An empty row fails at
     * scalar[0] with ArrayIndexOutOfBoundsException.
     */
    private SQLQuery addScalars(SQLQuery sqlQuery) {
    	if (scalarsMap != null) {
    		String columnAlias;
        	for (Iterator<String> isColumnAlias=scalarsMap.keySet().iterator(); isColumnAlias.hasNext();) {
        		columnAlias = isColumnAlias.next();
        		if (scalarsMap.get(columnAlias) != null) {
        			sqlQuery.addScalar(columnAlias, scalarsMap.get(columnAlias));
        		} else {
        			sqlQuery.addScalar(columnAlias);
        		}
        	}
    	} else if (scalarsTable != null) {
        	Object[] scalar;
        	String columnAlias;
        	Type columnType;
        	for (int i=0; i<scalarsTable.length; i++) {
        		scalar = scalarsTable[i];
        		columnAlias = null;
        		columnType = null;
        		if (scalar[0] instanceof String) {
        			columnAlias = (String)scalar[0];
        		}
        		if (scalar.length > 1) {
        			if (scalar[1] instanceof Type) {
        				columnType = (Type)scalar[1];
        			}
        		}
        		if (columnType != null) {
        			sqlQuery.addScalar(columnAlias, columnType);
        		} else {
        			sqlQuery.addScalar(columnAlias);
        		}
        	}
    	} 
    	return sqlQuery;
    }
	
	/**
	 * Invoked from generateAndLogBaseQuery before every execution.
	 */
	public abstract void logQuery();
	
}
