/*
 * Reads link records and their connection records through Hibernate. Both static methods open a
 * session from HibernateUtil and run the read inside a transaction that they flush and commit. On
 * any exception they log it, try a rollback, and swallow it instead of rethrowing.
 */
package com.valdador.pwfl.persistence.links;

import com.talrarex.database.LinkConnectionTable;
import com.talrarex.database.LinkTable;
import com.talrarex.database.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class LinkDAO {

	/**
	 * Log4j logger
	 */
	public static Logger log = Logger.getLogger(LinkDAO.class);
	

	/**
	 * Pobranie klasy linku
	 */
	public static LinkTable getLink(String id){
		
		log.trace("******************** getLink( String id ) ********************");

		LinkTable linkTable = null;
		
		Session session = null;
		Transaction tx = null;
		
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			
			// The id string is parsed as a Long, so a value like "abc" throws
			// NumberFormatException, which the catch below logs before the method returns null.
			linkTable = (LinkTable) session.get(LinkTable.class, new Long(id) );
			
			session.flush();
			tx.commit();

		} catch (Exception e) {
			
			log.error(e.getMessage(), e);
			
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		
		// Null when no row has this id, or when the lookup failed before assignment.
		return linkTable;
	}
	
	
	/**
	 * Pobranie klasy linkConnection dla wybranego linka 
	 */
	public static ArrayList GetAllLinkConnectionForLink(String linkId){

		log.trace("******************** GetAllLinkConnectionForLink( String linkId ) ********************");
		
		Session session = null;
		Transaction tx = null;

		
		try {

			// quotes are doubled so the value stays inside the HQL string literal
			String sQuerry = "select z from LinkConnectionTable as z where linkId = '"
					+ String.valueOf(linkId).replace("'", "''") + "'";

			// For linkId 5 this logs the HQL ending in where linkId = '5'.
			log.debug("sQuerry: "+sQuerry);

			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			List<LinkConnectionTable> records = (List<LinkConnectionTable>) session.createQuery(sQuerry).list();

			session.flush();
			tx.commit();

			return (ArrayList)records;
			
			
		} catch (Exception e) {
			
			log.error(e.getMessage(), e);
			
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}

		}

		// Reached only after an exception, so callers get null rather than an empty list.
		return null;
		
	}
}
