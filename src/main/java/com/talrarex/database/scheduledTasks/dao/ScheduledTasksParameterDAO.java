/*
 * Reads, updates and removes the parameter rows of scheduled tasks. Each operation runs through
 * TransactionWrapper. Every operation except removal also has a form that works in the caller's
 * session.
 */
package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.Query;
import org.hibernate.Session;

@Slf4j
public class ScheduledTasksParameterDAO {

	public static ScheduledTasksParametersTable get(Long id) {
		return (ScheduledTasksParametersTable) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> get(session, id));
	}
	
	public static ScheduledTasksParametersTable get(Session session, Long id) {
		return session.get(ScheduledTasksParametersTable.class, id);
	}

	public static List<ScheduledTasksParametersTable> getByTaskId(Long taskId) {
		return (List) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> getByTaskId(session, taskId));
	}

	public static List<ScheduledTasksParametersTable> getByTaskId(Session session, Long taskId) {
		// Matches on the scheduled_task association's id. setLong unboxes taskId, so taskId must
		// not be null.
		String str = "from ScheduledTasksParametersTable parameterTable WHERE parameterTable.scheduled_task.id = :taskId";
		Query query = session.createQuery(str);
		query.setLong("taskId", taskId);
		return query.list();
	}

	public static void updateValue(Long id, String value) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> updateValue(session, id, value));
	}

	public static void updateValue(Session session, Long id, String value) {
		// For an unknown id, session.get returns null and the next line throws
		// NullPointerException. The loaded entity is already managed, so the new value is written
		// when the session flushes.
		ScheduledTasksParametersTable parametersTable = session.get(ScheduledTasksParametersTable.class, id);
		parametersTable.setParameter_value(value);
		session.update(parametersTable);
	}

	public static void removeByTaskId(Long taskId) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			// Loads each parameter and deletes it through the session rather than with a bulk
			// delete, so Hibernate's per-entity delete handling, such as cascades, applies. If no
			// rows match, nothing is deleted.
			org.hibernate.query.Query<ScheduledTasksParametersTable> query = session.createQuery("from ScheduledTasksParametersTable parameterTable WHERE parameterTable.scheduled_task.id = :taskId");
			query.setParameter("taskId", taskId);
			for (ScheduledTasksParametersTable parameter : query.getResultList()) {
				session.delete(parameter);
			}
		});
	}
}
