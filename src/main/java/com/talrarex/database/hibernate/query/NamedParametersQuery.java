/*
 * Native SQL query bound by parameter name. Single values go through setParameter, and arrays go
 * through setParameterList for list expansion. SqlNativeQuery calls generateBaseQuery on every
 * execution, so maps changed through the setters take effect on the next call. Scalars, paging and
 * running come from the base class.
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
public class NamedParametersQuery extends SqlNativeQuery {
	
	
	
	private final String query;
	/**
	 * Either map may be null, meaning there is nothing of that kind to bind.
	 */
	private Map<String,Object> parameters;
	private Map<String,Object[]> parametersLists;
	
	public NamedParametersQuery(String query) {
		super();
		this.query = query;
	}
	
	public NamedParametersQuery(String query, Map<String,Object> parameters, Map<String,Object[]> parametersLists) {
		this(query);
		this.parameters = parameters;
		this.parametersLists = parametersLists;
	}
	
	public NamedParametersQuery(String query, Map<String,Type> scalars) {
		super(scalars);
		this.query = query;
	}
	
	public NamedParametersQuery(String query, Map<String,Type> scalars, Map<String,Object> parameters, Map<String,Object[]> parametersLists) {
		this(query, scalars);
		this.parameters = parameters;
		this.parametersLists = parametersLists;
	}
	
	public NamedParametersQuery(String query, Object[][] scalars) {
		super(scalars);
		this.query = query;
	}
	
	public NamedParametersQuery(String query, Object[][] scalars, Map<String,Object> parameters, Map<String,Object[]> parametersLists) {
		this(query, scalars);
		this.parameters = parameters;
		this.parametersLists = parametersLists;
	}
	
	public Map<String,Object> getParameters() {
		return parameters;
	}
	
	public Map<String,Object[]> getParametersLists() {
		return parametersLists;
	}
	
	public void setParameters(Map<String,Object> parameters) {
		this.parameters = parameters;
	}
	
	public void setParametersLists(Map<String,Object[]> parametersLists) {
		this.parametersLists = parametersLists;
	}
	
	@Override
	protected SQLQuery generateBaseQuery(Session session) throws HibernateException {
		SQLQuery sqlQuery = session.createSQLQuery(query);
    	if (parameters != null) {
    		for (String namedParameter : parameters.keySet()) {
        		sqlQuery.setParameter(namedParameter, parameters.get(namedParameter));
        	}
    	}
    	if (parametersLists != null) {
    		for (String namedParameterList : parametersLists.keySet()) {
    			// Each array binds as a list under one name. For example, ids mapped to {1, 2, 3}
    			// supplies three values for :ids.
    			sqlQuery.setParameterList(namedParameterList, parametersLists.get(namedParameterList));
        	}
    	}
    	return sqlQuery;
	}
	
	@Override
	public void logQuery() {
		// SQL longer than 3000 characters is cut to its first 3000 with "..." appended. Null or
		// shorter SQL is logged unchanged.
		String queryString = (query == null || query.length() <= 3000) ? query : StringUtils.substring(query, 0, 3000) + "...";
		String parametersString = StringUtils.EMPTY;
		if (parameters != null) {
			parametersString = StringUtils.join(parameters, ";");
		}
		if (parametersLists != null) {
			for (String namedParameterList : parametersLists.keySet()) {
				// Each list entry is appended as " name=" followed by the array's own string form.
				parametersString += " "+namedParameterList+"="+parametersLists.get(namedParameterList);
    		}
		}
		// The combined parameter text is capped at 3000 characters, without the "..." marker used
		// for the SQL.
		if (parametersString.length() > 3000) {
			parametersString = StringUtils.substring(parametersString, 0, 3000) ;
		}
		log.info("NamedParametersQuery: " + queryString + " . Parameters: "+parametersString+" ParametersLists: ");
	}
	
}
