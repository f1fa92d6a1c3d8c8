/*
 * Static Hibernate data access for VariableDistinguishTable rows: save, merge, delete, and lookups
 * by view, by variable and by id. Some methods open a session from HibernateUtil and run their own
 * transaction, rolling back on failure and closing the session in finally. The others pass a
 * lambda to TransactionWrapper, which runs it in a Hibernate transaction and returns its result.
 * deleteAllVariableDistinguish combines the view lookup with the single-row delete.
 */
package com.talrarex.database;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;
import com.valdador.pwfl.distinction.VariableDistinguishTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Restrictions;
import org.springframework.context.i18n.LocaleContextHolder;

@Deprecated(since = "4.2", forRemoval = true)
public class VariableDistinguishDB {

	public static Logger log = Logger.getLogger(VariableDistinguishDB.class);
	
	/**
	 * Saves a new row and returns the identifier that save assigned to the entity, read after
	 * commit.
	 */
	public static long addVariableDistinguish(VariableDistinguishTable variableDistinguish) throws HibernateException {
		log.info("************************* addVariableDistinguish ********************");
		new I18N(LocaleContextHolder.getLocale());
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			session.save(variableDistinguish);
			transaction.commit();
			return variableDistinguish.getId();
		} catch (HibernateException he) {
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		} finally {
			try {
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
	}

	public static void changeVariableDistinguish(VariableDistinguishTable variableDistinguish) throws HibernateException {
		log.info("************************* changeVariableDistinguish ********************");
		new I18N(LocaleContextHolder.getLocale());
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			// merge copies the object's state onto a persistent instance; the object passed in is
			// not itself attached to the session.
			session.merge(variableDistinguish);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		} finally {
			try {
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
	}

	public static void deleteVariableDistinguish(final VariableDistinguishTable variableDistinguish) throws HibernateException {
		log.info("************************* deleteVariableDistinguish ********************");
		// The cast selects the overload of doInHibernateTransaction that takes a runnable with no
		// result.
		TransactionWrapper.get().doInHibernateTransaction(
				(TransactionWrapper.HibernateRunnable) session -> session.delete(variableDistinguish));
	}

	@SuppressWarnings("unchecked")
	public static List<VariableDistinguishTable> getAllVariablesDistinguish(final String sViewId) throws HibernateException {
		return TransactionWrapper.get().doInHibernateTransaction(
				(TransactionWrapper.HibernateCallable<List<VariableDistinguishTable>>) session -> {
			Criteria criteria = session.createCriteria(VariableDistinguishTable.class);
			// No view (DistinctionTasks): the distinctions of every view.
			if (sViewId != null) {
				criteria.add(Restrictions.eq("viewId", sViewId));
			}
			return criteria.list();
		});
	}

	/**
	 * Loads with the same viewId rule as getAllVariablesDistinguish, so a null viewId deletes the
	 * distinctions of every view, then deletes them one at a time through
	 * deleteVariableDistinguish.
	 */
	public static void deleteAllVariableDistinguish(final String viewId) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			List<VariableDistinguishTable> distinctions = getAllVariablesDistinguish(viewId);
			for (VariableDistinguishTable distinction : distinctions) {
				deleteVariableDistinguish(distinction);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public static List<VariableDistinguishTable> getAllVariablesDistinguishByVariableId(
			String sVariableId) throws HibernateException {
		log.info("************************* getAllVariablesDistinguishByVariableId ********************");
		Session session = null;
		Transaction transaction = null;
		Criteria criteria = null;
		VariableDistinguishTable variableDistinguishRet = null;

		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			// Only the second constructor argument is set on this probe; Example leaves out null
			// properties by default, so the query compares rows on that value alone.
			VariableDistinguishTable variableDistinguish = new VariableDistinguishTable(
					null, sVariableId, null, null, null, null, null);
			Example example = Example.create(variableDistinguish);
			criteria = session.createCriteria(VariableDistinguishTable.class);
			criteria = criteria.add(example);
			List<VariableDistinguishTable> variableDistinguishList = criteria
					.list();

			transaction.commit();
			return variableDistinguishList;
		} catch (HibernateException he) {
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		} finally {
			try {
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}

	}

	public static VariableDistinguishTable getVariablesDistinguishById(
			Long lId) throws HibernateException {
		log.info("************************* getVariablesDistinguishById ********************");
		new I18N(LocaleContextHolder.getLocale());
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			// get returns null when no row has this id, and that null is passed back to the
			// caller.
			VariableDistinguishTable variableDistinguishTable = session
					.get(VariableDistinguishTable.class, lId);

			transaction.commit();
			return variableDistinguishTable;
		} catch (HibernateException he) {
			try {
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		} finally {
			try {
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}

	}
}
