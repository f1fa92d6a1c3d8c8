/*
 * Runs a raw SQL string through Hibernate and returns each row as an Object array. The session
 * overload binds named string parameters, declares the scalar result columns and applies optional
 * paging. The session-less overload takes the current session from HibernateUtil and runs the same
 * call inside a new transaction. It commits on success, and on any exception it rolls back and
 * rethrows.
 */
package com.talrarex.database.hibernate;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.AbstractStandardBasicType;

public class DirectQuery {

	 public static Logger log = Logger.getLogger(DirectQuery.class);


	 /**
	  * Both maps must be non-null because keySet is called on each. Every where-condition value is
	  * bound as a string, whatever the column type. Scalars are registered in hmQueryIds iteration
	  * order, and a LinkedHashMap keeps insertion order, so each Object[] holds its values in the
	  * order the caller added the aliases.
	  */
	 public List<Object[]> createHibrenateQuery(Session session,String sQuery, int iOffset, int iLimit,
	            LinkedHashMap<String, AbstractStandardBasicType> hmQueryIds,HashMap<String, String> hmWhereCondition) throws Exception {


		 SQLQuery sqlQuery = session.createSQLQuery(sQuery);

	        HashMap<String,String> hmReturnList = new HashMap<String,String>();
	        Set<String> setWhereCondition = hmWhereCondition.keySet();
	        for(String sConditionKey : setWhereCondition){
	        	String sValue = hmWhereCondition.get(sConditionKey);
	        	log.info("Condition:"+sConditionKey+" value: "+sValue);
	        	sqlQuery.setString(sConditionKey, sValue);
	        }




	        Set<String> setQueryIds = hmQueryIds.keySet();

	        for(String sQueryIdsKey : setQueryIds){
	        	AbstractStandardBasicType sValue = hmQueryIds.get(sQueryIdsKey);
	        	sqlQuery.addScalar(sQueryIdsKey, sValue);
	        }

	        // Set max results and offset
	        if (iOffset > 0) {
	            sqlQuery.setFirstResult(iOffset);
	        }
	        if (iLimit > 0) {
	            sqlQuery.setMaxResults(iLimit);
	        }

	        // Execute the query
	        List<Object[]> result = null;
	        result = sqlQuery.list();

	        return result;
	 }


    /**
     * HibernateUtil.init must have run first, because getSession reads the static session factory.
     */
    public List<Object[]> createHibrenateQuery(String sQuery, int iOffset, int iLimit,
            LinkedHashMap<String, AbstractStandardBasicType> hmQueryIds,HashMap<String, String> hmWhereCondition) throws Exception {


        Session session = HibernateUtil.getSession();
        Transaction fltransaction = session.beginTransaction();
        try {

        	List<Object[]> results = this.createHibrenateQuery(session, sQuery, iOffset, iLimit, hmQueryIds, hmWhereCondition);

        	fltransaction.commit();
            return results;
        } catch (Exception e) {
        	// A failure during rollback is only logged, so the exception rethrown below is always
        	// the query's original one.
        	try {
                fltransaction.rollback();
            } catch(HibernateException he1) {
            	log.error("", he1);
            }


            throw e;
        }

    }






}
