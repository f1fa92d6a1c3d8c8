/*
 * Native SQL query whose parameters bind by position from a plain array. Element i goes to
 * position i+1, and a null array binds nothing. Scalars, paging and execution come from
 * SqlNativeQuery, which rebuilds the query on each call, so setParameters affects the next run.
 */
package com.talrarex.database.hibernate.query;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.Type;

@Slf4j
public class PositionalParametersQuery extends SqlNativeQuery {
	
	
	
	private final String query;
	private Object[] parameters;
	
	public PositionalParametersQuery(String query) {
		this.query = query;
	}
	
	public PositionalParametersQuery(String query, Map<String,Type> scalars) {
		super(scalars);
		this.query = query;
	}
	
	public PositionalParametersQuery(String query, Map<String,Type> scalars, Object[] parameters) {
		this(query, scalars);
		this.parameters = parameters;
	}
	
	public PositionalParametersQuery(String query, Object[] parameters) {
		this(query);
		this.parameters = parameters;
	}
	
	public PositionalParametersQuery(String query, Object[][] scalars) {
		super(scalars);
		this.query = query;
	}
	
	public PositionalParametersQuery(String query, Object[][] scalars, Object[] parameters) {
		this(query, scalars);
		this.parameters = parameters;
	}
	
	public Object[] getParameters() {
		return parameters;
	}
	
	public void setParameters(Object[] parameters) {
		this.parameters = parameters;
	}
	
	@Override
	protected SQLQuery generateBaseQuery(Session session) throws HibernateException {
		SQLQuery sqlQuery = session.createSQLQuery(query);
    	if (parameters != null) {
    		for (int i=0; i<parameters.length; i++) {
        		// The index shifts by one. For example, {"a", 5} binds "a" at position 1 and 5 at
        		// position 2.
        		sqlQuery.setParameter(i+1, parameters[i]);
        	}
    	}
    	return sqlQuery;
	}
	
	@Override
	public void logQuery() {
		// SQL over 3000 characters is logged as its first 3000 plus "...". Null or shorter SQL is
		// logged as it stands.
		String queryString = (query == null || query.length() <= 3000) ? query : StringUtils.substring(query, 0, 3000) + "...";
		String parametersString = StringUtils.EMPTY;
		if (parameters != null) {
			// Parameters are joined with ";" in array order. For example, {"a", 5} logs as "a;5",
			// and text over 3000 characters is cut and marked with "...".
			parametersString = StringUtils.join(parameters, ";");
			if (parametersString.length() > 3000) {
				parametersString = StringUtils.substring(parametersString, 0, 3000) + "...";
			}
		}
		log.info("PositionalParametersQuery: " + queryString + " . Parameters: "+parametersString);
	}
	
}
