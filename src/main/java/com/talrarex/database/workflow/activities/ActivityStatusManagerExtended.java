package com.talrarex.database.workflow.activities;

import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Statusy akceptacji zadań (tabela pm_activity_status). Dla danego procesu, zadania i autora
 * najnowszy jest jeden status (status_is_newest); status PROCESSING trwa, dopóki akceptacja
 * zadania jest w toku.
 */
public class ActivityStatusManagerExtended {

	private static Logger log = Logger.getLogger(ActivityStatusManagerExtended.class);

	/**
	 * Zapisuje nowy, najnowszy status zadania autora; jego poprzednie statusy tego zadania
	 * przestają być najnowsze.
	 */
	public static void addActivityStatus(String processId, String activityId, String authorUserName, Date createDate,
			ActivityStatusType type, String message, Long acceptanceTime, Boolean checkFormAccept) {
		TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
			ActivityStatusManager.insert(connection, processId, activityId, authorUserName, createDate, type, message,
					acceptanceTime, checkFormAccept);
		});
	}

	/**
	 * Najnowszy status zadania (ostatnio zapisany), null gdy zadanie nie ma statusu.
	 */
	public static ActivityStatus getActivityCurrentStatus(String processId, String activityId) {
		return TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
			try (PreparedStatement select = connection.prepareStatement("select status_id, status_author, status_date, "
					+ "status_type, status_message, acceptance_time, check_form_accept from pm_activity_status "
					+ "where process_id=? and activity_id=? and status_is_newest=? order by status_date desc, status_id desc")) {
				select.setString(1, processId);
				select.setString(2, activityId);
				select.setBoolean(3, true);
				select.setMaxRows(1);
				try (ResultSet rs = select.executeQuery()) {
					if (!rs.next()) {
						return null;
					}
					long acceptanceTimeValue = rs.getLong("acceptance_time");
					Long acceptanceTime = rs.wasNull() ? null : acceptanceTimeValue;
					ActivityStatus status = new ActivityStatus(processId, activityId, rs.getString("status_author"),
							rs.getTimestamp("status_date"), rs.getInt("status_type"), true, rs.getString("status_message"),
							acceptanceTime, (Boolean) rs.getObject("check_form_accept"));
					status.setId(rs.getLong("status_id"));
					return status;
				}
			}
		});
	}

	/**
	 * Po restarcie serwera żadna akceptacja nie jest w toku: zadania, które pozostały w stanie
	 * PROCESSING, oznacza jako błędne (FAILED).
	 */
	public static void restoreProcessingTasks() {
		int restored = TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
			try (PreparedStatement update = connection.prepareStatement(
					"update pm_activity_status set status_type=? where status_type=?")) {
				update.setInt(1, ActivityStatusType.FAILED.getStatusCode());
				update.setInt(2, ActivityStatusType.PROCESSING.getStatusCode());
				return update.executeUpdate();
			}
		});
		log.info("Zadania przetwarzane zmienione na błędne: " + restored);
	}
}
