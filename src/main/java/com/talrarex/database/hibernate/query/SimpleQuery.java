/*
 * Native SQL query without parameters: generateBaseQuery only wraps the stored SQL, and
 * SqlNativeQuery adds scalars, paging and execution.
 */
package com.talrarex.database.hibernate.query;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.Type;

@Slf4j
public class SimpleQuery extends SqlNativeQuery {
	
	
	
	private final String query;
	
	public SimpleQuery(String query) {
		this.query = query;
	}
	
	public SimpleQuery(String query, Map<String,Type> scalars) {
		super(scalars);
		this.query = query;
	}
	
	public SimpleQuery(String query, Object[][] scalars) {
		super(scalars);
		this.query = query;
	}
	
	public String getQuery() {
		return query;
	}
	
	@Override
	protected SQLQuery generateBaseQuery(Session session) throws HibernateException {
		return session.createSQLQuery(query);
	}
	
	@Override
	public void logQuery() {
		// Logs the whole SQL, with none of the 3000-character cap the parameterized queries apply.
		log.info("SimpleQuery: " + this.query);
	}
	
}
