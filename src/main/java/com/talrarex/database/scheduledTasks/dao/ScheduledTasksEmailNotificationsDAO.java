/*
 * Loads the email notification entries linked to one scheduled task. The work runs either through
 * TransactionWrapper or in a session the caller already holds.
 */
package com.talrarex.database.scheduledTasks.dao;

import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskEmailNotification;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.Session;
import org.hibernate.query.Query;

@Slf4j
public class ScheduledTasksEmailNotificationsDAO {

	public static List<ScheduledTaskEmailNotification> getByTaskId(Long taskId) {
		return (List) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> getByTaskId(session, taskId));
	}

	@SuppressWarnings("unchecked")
	public static List<ScheduledTaskEmailNotification> getByTaskId(Session session, Long taskId) {

		// Filters on the task association's id. An unknown id, or a null one, compares to nothing
		// and gives an empty list.
		String str = "from ScheduledTaskEmailNotification emailNotification WHERE emailNotification.task.id = :taskId";
		Query query = session.createQuery(str);
		query.setParameter("taskId", taskId);
		return query.list();
	}
}
