/*
 * Saves, counts, confirms and deletes notifications. Methods without a Session parameter run their
 * work through inTransaction, which takes the session from HibernateUtil, begins a transaction and
 * commits it. Methods that take a Session run in the caller's session and leave commit and
 * rollback to the caller.
 */
package com.talrarex.database.notifications;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Dostep do powiadomien systemowych (tabela pm_notifications).
 */
public class NotificationDAO {

	private static Logger log = Logger.getLogger(NotificationDAO.class);

	/**
	 * Callback that receives the open session; its return value is passed back by inTransaction
	 * after the commit.
	 */
	private interface SessionWork<T> {
		T run(Session session);
	}

	/**
	 * The session is not closed here. Only a HibernateException triggers a rollback; a failed
	 * rollback is logged and the original exception is rethrown. Other runtime exceptions pass
	 * through without a rollback.
	 */
	private static <T> T inTransaction(SessionWork<T> work) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			T result = work.run(session);
			transaction.commit();
			return result;
		} catch (HibernateException he) {
			try {
				if (transaction != null) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}

	public static void save(Notification notification) {
		// The lambda returns the generated id from save, and that id is discarded.
		inTransaction(session -> session.save(notification));
	}

	/**
	 * Usuwa powiadomienia starsze niz podana data.
	 */
	public static int deleteExpired(Date olderThan) {
		// The comparison is strict, so a notification dated exactly olderThan is kept. The method
		// returns the number of deleted rows.
		return inTransaction(session -> session.createQuery("delete from Notification where date < :date")
				.setParameter("date", olderThan).executeUpdate());
	}

	/**
	 * Zostawia uzytkownikowi tylko size najnowszych powiadomien, starsze usuwa.
	 */
	@SuppressWarnings("unchecked")
	public static int deleteUserNotifis(String username, int size) {
		return inTransaction(session -> {
			// Sorting newest first and skipping the first size ids leaves exactly the ids to
			// remove. For example, 12 notifications with size 10 give the 2 oldest ids. Ties on
			// date fall back to id. A negative size is treated as 0, so every notification of the
			// user is deleted.
			List<Long> ids = session.createCriteria(Notification.class)
					.add(Restrictions.eq("receiver", username))
					.addOrder(Order.desc("date"))
					.addOrder(Order.desc("id"))
					.setProjection(Projections.id())
					.setFirstResult(Math.max(size, 0))
					.list();
			// Returning early avoids running a delete with an empty IN list.
			if (ids.isEmpty()) {
				return 0;
			}
			return session.createQuery("delete from Notification where id in (:ids)")
					.setParameterList("ids", ids).executeUpdate();
		});
	}

	/**
	 * Powiadomienia zgodne z przykladem (pola niepuste), od najnowszych.
	 */
	@SuppressWarnings("unchecked")
	public static List<Notification> get(Session session, Notification example, int start, int limit) {
		Criteria criteria = session.createCriteria(Notification.class);
		// Example turns only the probe's non-null properties into equality conditions, and the id
		// property is not used.
		criteria.add(Example.create(example));
		criteria.addOrder(Order.desc("date"));
		// A zero or negative start means no offset, and a zero or negative limit means no row
		// limit.
		if (start > 0) {
			criteria.setFirstResult(start);
		}
		if (limit > 0) {
			criteria.setMaxResults(limit);
		}
		return criteria.list();
	}

	public static long getCountUnconfirmed(Session session, String username) {
		return (Long) session.createCriteria(Notification.class)
				.add(Restrictions.eq("receiver", username))
				.add(Restrictions.eq("confirmed", Boolean.FALSE))
				.setProjection(Projections.rowCount())
				.uniqueResult();
	}

	/**
	 * Czy uzytkownik ma nieprzeczytane powiadomienie o bledzie.
	 */
	public static boolean isUnconfirmedFailure(Session session, String username) {
		Long count = (Long) session.createCriteria(Notification.class)
				.add(Restrictions.eq("receiver", username))
				.add(Restrictions.eq("confirmed", Boolean.FALSE))
				.add(Restrictions.eq("failure", Boolean.TRUE))
				.setProjection(Projections.rowCount())
				.uniqueResult();
		return count != null && count > 0;
	}

	public static int setAllUserNotificationAsConfirmed(Session session, String username) {
		return session.createQuery("update Notification set confirmed = :confirmed where receiver = :receiver")
				.setParameter("confirmed", Boolean.TRUE)
				.setParameter("receiver", username)
				.executeUpdate();
	}

	/**
	 * Liczba wszystkich powiadomien uzytkownika.
	 */
	public static long getAllForUser(String username) {
		return inTransaction(session -> (Long) session.createCriteria(Notification.class)
				.add(Restrictions.eq("receiver", username))
				.setProjection(Projections.rowCount())
				.uniqueResult());
	}
}
