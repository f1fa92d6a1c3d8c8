/*
 * Reads and writes scheduled task run history through Hibernate. Most operations come in pairs: a
 * form without a session, which opens its own transaction either by hand through HibernateUtil or
 * through TransactionWrapper, and a session form that does the work inside the caller's
 * transaction. Rows are selected either by an example entity or by the owning task, with optional
 * offset and limit. removeOldEntries prunes result files and history rows older than a cutoff in
 * one transaction.
 */
package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFileHelper;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class ScheduledTaskHistoryDAO {
	private static Logger log = Logger.getLogger(ScheduledTaskHistoryDAO.class);
	
	/**
	 * Commits on success. On HibernateException it rolls back and rethrows the original exception;
	 * a rollback that itself fails is only logged, so it cannot hide the first error. Other
	 * exception types skip the rollback.
	 */
	public static void save(ScheduledTaskHistory taskHistory) {
		Transaction transaction = null;

		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			save(session, taskHistory);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}

	/**
	 * saveOrUpdate inserts a transient entity and updates one that already has an identifier, so
	 * one call serves both new and existing rows.
	 */
	public static void save(Session session, ScheduledTaskHistory taskHistory) {
		session.saveOrUpdate(taskHistory);
	}

	public static List<ScheduledTaskHistory> get(ScheduledTaskHistory example, int start, int limit) {
		Transaction transaction = null;

		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			List<ScheduledTaskHistory> result = get(session, example, start, limit);
			transaction.commit();
			return result;
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}

	/**
	 * Query by example: Hibernate's Example matches the example's non-null simple properties and
	 * ignores its identifier and associations. A start of zero or less reads from the first row,
	 * and a limit of zero or less returns every row. No order is set, so page contents follow
	 * database order.
	 */
	public static List<ScheduledTaskHistory> get(Session session, ScheduledTaskHistory example, int start, int limit) {
		Criteria criteria = session.createCriteria(ScheduledTaskHistory.class);
		criteria.add(Example.create(example));
		if (start > 0) {
			criteria.setFirstResult(start);
		}
		if (limit > 0) {
			criteria.setMaxResults(limit);
		}

		return criteria.list();
	}

	public static List<ScheduledTaskHistory> getByTaskId(Long id, int start, int limit) {
		return (List) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> getByTaskId(session, id, start, limit));
	}

	/**
	 * Returns the newest runs first. setLong unboxes the id, so a null id throws
	 * NullPointerException. start and limit follow the same zero-or-less rule as the example
	 * query.
	 */
	@SuppressWarnings("unchecked")
	public static List<ScheduledTaskHistory> getByTaskId(Session session, Long id, int start, int limit) {
		String queryString = "from ScheduledTaskHistory h where h.task = :id order by h.startDate DESC";
		Query query = session.createQuery(queryString);
		query.setLong("id", id);
		if (start > 0)
			query.setFirstResult(start);
		if (limit > 0)
			query.setMaxResults(limit);
		return query.list();
	}

	public static List<ScheduledTaskHistory> getByTaskId(Long id, Pagination pagination) {
		return (List) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> getByTaskId(session, id, pagination));
	}

	/**
	 * Sorts descending only for SortDirection.DESC and ascending for any other direction, so
	 * getSorter must not return null. A null start or limit leaves that bound unset, while a set
	 * value, including zero, is applied as given.
	 */
	public static List<ScheduledTaskHistory> getByTaskId(Session session, Long id, Pagination pagination) {
		Criteria criteria = session.createCriteria(ScheduledTaskHistory.class);
		criteria.add(Restrictions.eq("task.id", id));

		if (pagination.getSorter().getDirection() == SortDirection.DESC) {
			criteria.addOrder(Order.desc(pagination.getSorter().getProperty()));
		} else {
			criteria.addOrder(Order.asc(pagination.getSorter().getProperty()));
		}

		if (pagination.getStart() != null) {
			criteria.setFirstResult(pagination.getStart());
		}
		if (pagination.getLimit() != null) {
			criteria.setMaxResults(pagination.getLimit());
		}
		return criteria.list();
	}

	public static Long getByTaskIdCount(Long id) {
		Transaction transaction = null;

		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			Long result = getByTaskIdCount(session, id);
			transaction.commit();
			return result;
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}

	/**
	 * Counts the same rows that the HQL getByTaskId returns, to serve as a paging total. The id
	 * must be non-null for setLong.
	 */
	public static Long getByTaskIdCount(Session session, Long id) {
		String queryString = "select count(h) from ScheduledTaskHistory h where h.task = :id";
		Query query = session.createQuery(queryString);
		query.setLong("id", id);
		return (Long) query.uniqueResult();
	}

	/**
	 * This bulk HQL delete runs directly in the database inside the caller's transaction. History
	 * entities already loaded in this session stay there.
	 */
	public static void deleteByTask(Session session, ScheduledTasksTable task) {
		session.createQuery("delete from ScheduledTaskHistory where task = :task").setParameter("task", task).executeUpdate();
	}

	/**
	 * Looks up the file helper bean before the transaction starts. Inside the transaction,
	 * deleteResultFilesPriorTo is called with the cutoff first. Pending session changes are then
	 * flushed, so they reach the database before the bulk delete. Last, rows whose startDate is
	 * before the cutoff are removed, and the number of deleted rows is returned.
	 */
	public static int removeOldEntries(Date to) {
		ScheduledTaskResultFileHelper scheduledTaskResultFileHelper = SpringContext.getBean(ScheduledTaskResultFileHelper.class);
		return (Integer) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> {
			scheduledTaskResultFileHelper.deleteResultFilesPriorTo(to);
			session.flush();
			Query query = session.createQuery("delete from ScheduledTaskHistory where startDate < :toDate");
			// setDate binds a date-only value, so the time of day in the cutoff may not take part
			// in the comparison.
			query.setDate("toDate", to);
			return query.executeUpdate();
		});
	}

	public static ScheduledTaskHistory get(Long id) {
		return (ScheduledTaskHistory) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> get(session, id));
	}

	/**
	 * session.get returns null when no row has this id.
	 */
	public static ScheduledTaskHistory get(Session session, Long id) {
		return session.get(ScheduledTaskHistory.class, id);
	}
}
