/*
 * Static Hibernate helpers that add, update, read and delete comment rows kept per process id.
 * Every method takes a session from HibernateUtil, begins a transaction, does its work, then
 * flushes and commits. Any exception is logged and, if a transaction was begun, rolled back. The
 * method then returns a fallback instead of throwing: -1, an empty list, null or nothing. Callers
 * can detect failure only through those values.
 */
package com.valdador.pwfl.persistence.comments;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class CommentDAO {
	static public Logger log = Logger.getLogger(CommentDAO.class);

	public static Long addComment(CommentsTable commentsTable){
		log.trace("******************** addComment( CommentsTable commentsTable ) ********************");
		Session session = null;
		Transaction tx  = null;
		try {
			 session = HibernateUtil.getSession();
			 tx  = session.beginTransaction();
		     // save assigns the generated identifier to the entity, which is why getId can be
		     // returned after the commit.
		     session.save(commentsTable);
		     session.flush();
		     tx.commit();
		     return commentsTable.getId();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
	        try{
	        	 if (tx != null) tx.rollback();
	        } catch (HibernateException he){
	             log.error(he.getMessage(), he);
	        }
		}
		// Reached only after a logged exception; -1 tells the caller the insert did not happen.
		return new Long(-1);
	}
	
	public static Long changeComment(CommentsTable commentsTable){
		log.trace("******************** changeComment( CommentsTable commentsTable ) ********************");
		Session session = null;
		Transaction tx  = null;
		try {
			 session = HibernateUtil.getSession();
			 tx  = session.beginTransaction();
		     // update works on an entity that already carries an id, and that same id is handed
		     // back on success.
		     session.update(commentsTable);
		     session.flush();
		     tx.commit();
		     return commentsTable.getId();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
	        try{
	        	 if (tx != null) tx.rollback();
	        } catch (HibernateException he){
	             log.error(he.getMessage(), he);
	        }
		}
		return new Long(-1);
	}
	
	public static ArrayList<CommentsTable> getAllCommentsForProcess(String processId){
		log.trace("******************** getAllCommentsForProcess( String processId ) ********************");
		Session session = null;
		Transaction tx  = null;
		List<CommentsTable> comments = null;
		try {
			 // processId is bound as a parameter, and results come back oldest first by timestamp.
			 String sQuerry  = "select z from CommentsTable as z where processId = :processId order by timestamp asc";
			 log.info("sQuerry: " + sQuerry);
			 
			 session = HibernateUtil.getSession();
			 tx  = session.beginTransaction();
			 
		     Query query = session.createQuery(sQuerry);
		     query.setParameter("processId", processId);
		     comments = query.list();
		     session.flush();
		     tx.commit();
		     return (ArrayList<CommentsTable>) comments;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
	        try{
	        	 if (tx != null) tx.rollback();
	        } catch (HibernateException he){
	             log.error(he.getMessage(), he);
	        }
		}
		
		// On failure this yields the same empty list as a process with no comments.
		return new ArrayList<CommentsTable>();
	}
	
	public static CommentsTable getComment(String id){
		log.trace("******************** getComment( String id ) ********************");
		Session session = null;
		Transaction tx  = null;
		CommentsTable commentsTable = null;
		try {
			 session = HibernateUtil.getSession();
			 tx  = session.beginTransaction();
		     // The id must be numeric text: new Long throws NumberFormatException otherwise, and
		     // the catch turns that into a null result. get also returns null when no row has that
		     // id.
		     commentsTable = session.get(CommentsTable.class, new Long(id));
		     session.flush();
		     tx.commit();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
	        try{
	        	 if (tx != null) tx.rollback();
	        } catch (HibernateException he){
	             log.error(he.getMessage(), he);
	        }
		}
		return commentsTable;
	}
	
	public static CommentsTable getCommentForTime(String processId, Long time){
		log.trace("******************** getCommentForTime( String processId, Long time ) ********************");
		Session session = null;
		Transaction tx  = null;
		CommentsTable commentsTable = null;
		try {
			 // The timestamp goes into the query as its decimal text while processId is bound. A
			 // null time throws before any session is taken, so the method returns null.
			 String sQuerry  = "select z from CommentsTable as z where timestamp = " + time.toString() 
			 					+ " and processId = :processId";
			 log.info("sQuerry: " + sQuerry);
			 session = HibernateUtil.getSession();
			 tx  = session.beginTransaction();
		     List<CommentsTable> records = session.createQuery(sQuerry).setParameter("processId", processId).list();
		     // If several comments share the timestamp, only the first row returned is kept; if
		     // none match, the result stays null.
		     if(records.size() > 0){
		    	 commentsTable = records.get(0);
		     }
		     session.flush();
		     tx.commit();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
	        try{
	        	 if (tx != null) tx.rollback();
	        } catch (HibernateException he){
	             log.error(he.getMessage(), he);
	        }
		}
		return commentsTable;
	}
	
	public static void deleteComment(Long id){
		log.trace("******************** deleteComment( Long id ) ********************");
		Session session = null;
		Transaction tx  = null;
		try {
			 String sQuerry  = "select z from CommentsTable as z where id = '" + id + "'";
			 session = HibernateUtil.getSession();
			 tx  = session.beginTransaction();
		     List<CommentsTable> records = session.createQuery(sQuerry).list();
		     // Each matching entity is loaded and deleted through the session, so an id with no
		     // row removes nothing and raises no error.
		     for(CommentsTable commentsTable : records) {
		    	 session.delete(commentsTable);
		     }
		     session.flush();
		     tx.commit();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
	        try{
	        	 if (tx != null) tx.rollback();
	        } catch (HibernateException he){
	             log.error(he.getMessage(), he);
	        }
		}
	}
	
	public static void deleteAllCommentsForProcess(String processId){
		log.trace("******************** deleteAllCommentsForProcess( String processId ) ********************");
		Session session = null;
		Transaction tx  = null;
		try {
			 // A bulk HQL delete removes all comments of the process in one statement without
			 // loading them, and the number of rows removed is logged.
			 String sQuerry = "delete from  CommentsTable where processId = :processId";
			 log.info("sQuerry: " + sQuerry);
			 session = HibernateUtil.getSession();
			 tx  = session.beginTransaction();
			 int deleted = session.createQuery(sQuerry).setParameter("processId", processId).executeUpdate();
			 log.info("Ilosc usunietych komentarzy dla procesu: " + deleted);
		     session.flush();
		     tx.commit();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
	        try{
	        	 if (tx != null) tx.rollback();
	        } catch (HibernateException he){
	             log.error(he.getMessage(), he);
	        }
		}
	}
}
