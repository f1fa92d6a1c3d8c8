/*
 * Writes and deletes activity status rows in pm_activity_status through the JDBC connection of a
 * Hibernate session the caller supplies, so the SQL runs in the caller's transaction. insert first
 * clears the newest flag on the author's current status for that activity, then adds the new row
 * flagged as newest.
 */
package com.talrarex.database.workflow.activities;

import com.valdador.pwfl.workflow.activity.ActivityStatusType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.hibernate.Session;

/**
 * Statusy akceptacji zadań (tabela pm_activity_status) zapisywane w sesji i transakcji
 * wywołującego.
 */
public class ActivityStatusManager {

	private ActivityStatusManager() {
	}

	/**
	 * Zapisuje nowy, najnowszy status zadania autora; jego poprzednie statusy tego zadania
	 * przestają być najnowsze.
	 */
	public static void addActivityStatus(Session session, String processId, String activityId, String authorUserName,
			Date createDate, ActivityStatusType type, String message, Long acceptanceTime, Boolean checkFormAccept) {
		// doWork hands the lambda the session's connection, and Hibernate wraps any SQLException
		// from insert in a runtime exception.
		session.doWork(connection -> insert(connection, processId, activityId, authorUserName, createDate, type, message,
				acceptanceTime, checkFormAccept));
	}

	/**
	 * Package-private so ActivityStatusManagerExtended can call it with a connection obtained from
	 * TransactionWrapper.
	 */
	static void insert(Connection connection, String processId, String activityId, String authorUserName,
			Date createDate, ActivityStatusType type, String message, Long acceptanceTime, Boolean checkFormAccept)
			throws SQLException {
		// This update must run before the insert. In the reverse order it would also clear the
		// flag on the new row, leaving the author with no newest status.
		try (PreparedStatement update = connection.prepareStatement("update pm_activity_status set status_is_newest=? "
				+ "where process_id=? and activity_id=? and status_author=? and status_is_newest=?")) {
			update.setBoolean(1, false);
			update.setString(2, processId);
			update.setString(3, activityId);
			update.setString(4, authorUserName);
			update.setBoolean(5, true);
			update.executeUpdate();
		}
		try (PreparedStatement insert = connection.prepareStatement("insert into pm_activity_status (process_id, "
				+ "activity_id, status_author, status_date, status_type, status_is_newest, status_message, acceptance_time, "
				+ "check_form_accept) values (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			insert.setString(1, processId);
			insert.setString(2, activityId);
			insert.setString(3, authorUserName);
			// A null createDate or type throws NullPointerException before the insert runs.
			insert.setTimestamp(4, new Timestamp(createDate.getTime()));
			insert.setInt(5, type.getStatusCode());
			insert.setBoolean(6, true);
			insert.setString(7, message);
			// Null acceptanceTime and checkFormAccept are written as typed SQL NULLs, because
			// setLong and setBoolean take only primitives.
			if (acceptanceTime != null) {
				insert.setLong(8, acceptanceTime);
			} else {
				insert.setNull(8, Types.BIGINT);
			}
			if (checkFormAccept != null) {
				insert.setBoolean(9, checkFormAccept);
			} else {
				insert.setNull(9, Types.BOOLEAN);
			}
			insert.executeUpdate();
		}
	}

	/**
	 * Usuwa wszystkie statusy zadań procesu.
	 */
	public static void removeAllActivitiesStatusesForProcess(Session session, String processId) {
		session.doWork(connection -> {
			// Deletes the statuses of every activity and author in the process, whether flagged
			// newest or not.
			try (PreparedStatement delete = connection.prepareStatement("delete from pm_activity_status where process_id=?")) {
				delete.setString(1, processId);
				delete.executeUpdate();
			}
		});
	}
}
