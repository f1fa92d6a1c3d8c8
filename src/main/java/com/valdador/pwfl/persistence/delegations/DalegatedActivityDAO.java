/*
 * Static Hibernate helpers for delegated activity rows: saving one, finding one by activity and
 * delegated user, and bulk-deleting all rows of an activity. Each method takes a session from
 * HibernateUtil and does its work inside a transaction, then flushes and commits. On an exception
 * it logs the error and attempts a rollback. It then returns -1, null or nothing instead of
 * throwing.
 */
package com.valdador.pwfl.persistence.delegations;

import com.talrarex.database.DelegatedActivitiesTable;
import com.talrarex.database.hibernate.HibernateUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class DalegatedActivityDAO{	
	static public Logger log = Logger.getLogger(DalegatedActivityDAO.class);
	
	/**
	 * Returns the generated id after a successful save, or -1 once a failure has been logged.
	 */
	public static long addDelegatedActivities(DelegatedActivitiesTable delegatedActivities){
		log.trace("******************** addDelegatedActivities( DelegatedActivitiesTable delegatedActivities ) ********************");
		Session session = null;
		Transaction tx  = null;
		try {
			 session = HibernateUtil.getSession();
			 tx  = session.beginTransaction();
		     session.save(delegatedActivities);
		     session.flush();
		     tx.commit();
		     return delegatedActivities.getId();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
	        try{
	        	 if (tx != null) tx.rollback();
	        } catch (HibernateException he){
	             log.error(he.getMessage(), he);
	        }
		}
		return -1;
	}
	
	public static DelegatedActivitiesTable getActivityDelegationForActivity(String activityId, String delegatedUserId){
		log.trace("******************** getActivityDelegationForActivity( String activityId, String sDelegatedUserId ) ********************");
		log.info("sActivityId: " + activityId);
		log.info("sDelegatedUserId: " + delegatedUserId);
		DelegatedActivitiesTable delegatedActivities = null;
		Session session = null;
		Transaction tx  = null;
		try {
			 
			 boolean bAdd = false;
			 String sQuerry  = "select z from DelegatedActivitiesTable as z ";
			 
			 // The where clause is built only from non-empty filters. With both set it reads
			 // "activityId = (:activityId) and delegatedUser = (:delegatedUser)". With only the
			 // user set, just the user condition appears. With both empty there is no where
			 // clause, and any row can match.
			 if(activityId.compareToIgnoreCase("") != 0){
				 sQuerry = sQuerry + " where ";
				 bAdd = true;
				 sQuerry = sQuerry + " activityId = (:activityId) ";
			 }
			 if(delegatedUserId.compareToIgnoreCase("") != 0){
				 if(bAdd == false) sQuerry = sQuerry + " where ";
				 else sQuerry = sQuerry + " and ";
				 sQuerry = sQuerry + " delegatedUser = (:delegatedUser)";
			 }
			 session = HibernateUtil.getSession();
			 tx  = session.beginTransaction();
			 log.info("sQuerry: " + sQuerry);
		     Query query = session.createQuery(sQuerry);
		     // Each parameter is bound under the same test that added its placeholder, so the
		     // query never has an unbound or unknown name.
		     if(activityId.compareToIgnoreCase("") != 0) query.setParameter("activityId", activityId);
		     if(delegatedUserId.compareToIgnoreCase("") != 0) query.setParameter("delegatedUser", delegatedUserId);
		     List<DelegatedActivitiesTable> records = query.list();
		     Iterator iterator = records.iterator();
		     // Only the first row returned is kept; if none match, the result is null.
		     if(iterator.hasNext()){
		    	 DelegatedActivitiesTable delegatedActivitiesTable = (DelegatedActivitiesTable) iterator.next();
		    	 delegatedActivities = delegatedActivitiesTable;
		     }
		     session.flush();
		     tx.commit();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
	        try{
	        	 tx.rollback();
	        } catch (HibernateException he){
	             log.error(he.getMessage(), he);
	        }
		}
		return delegatedActivities;
	}
	
	public static void deleteDelegatedActivities(String activityId){
		log.trace("******************** deleteDelegatedActivities( String sActivityId ) ********************");
		Session session = null;
		Transaction tx  = null;
		try {
			 // A bulk HQL delete removes every delegation row for the activity in one statement,
			 // and the logged number is how many rows were removed.
			 String sQuerry = "delete from  DelegatedActivitiesTable where activityId = :activityId";
			 log.info("sQuerry: " + sQuerry);
			 session = HibernateUtil.getSession();
			 tx  = session.beginTransaction();
			 int deleted = session.createQuery(sQuerry).setParameter("activityId", activityId).executeUpdate();
			 log.info("Ilosc usunietych oddelegowanych zadan: " + deleted);
		     session.flush();
		     tx.commit();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
	        try{
	        	 tx.rollback();
	        } catch (HibernateException he){
	             log.error(he.getMessage(), he);
	        }
		}
	}
}
