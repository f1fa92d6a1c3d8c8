/*
 * processDeadline drives each run: it keeps only deadline-type definitions, keyed by their id as
 * text, then walks every process/activity binding. For each binding it queries the overdue open
 * activities, resolves the users and calls send. Definitions, recipients and bindings are read
 * once per call and reused for all activities. The static notified set is shared by all instances
 * and calls. A key is added before sending, and send removes it only when sending throws, so that
 * deadline is tried again on the next call.
 */
package com.talrarex.util;

import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.notification.NotificationDefService;
import com.valdador.pwfl.notification.NotificationDefTable;
import com.valdador.pwfl.notification.NotificationProcActTable;
import com.valdador.pwfl.notification.NotificationRecipientTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Powiadomienia e-mail o przekroczonym terminie zadań. Definicje powiadomień z warunkiem "deadline"
 * (pm_notificationdef) są przypięte do procesu i ewentualnie zadania (pm_notificationprocact). Dla
 * każdego otwartego zadania tych definicji, którego termin (tabela deadlines) minął, wiadomość z
 * szablonu definicji idzie do jej odbiorców (pm_notificationrecipient) i - gdy recipientPerformer - do
 * użytkowników, którym zadanie jest przydzielone. O jednym terminie zadania definicja powiadamia raz
 * (od startu serwera).
 */
public class Notifications {

	private static Logger log = Logger.getLogger(Notifications.class);

	/**
	 * Parameter 1 is the current time in milliseconds, compared with timelimit. Parameter 2 is the
	 * process definition id. Only activities whose state keyvalue starts with "open" are returned.
	 * findOverdueActivities may append a third condition on the activity definition.
	 */
	private static final String OVERDUE_ACTIVITIES_SQL = "select d.objectid as deadline_id, a.id as activity_id, "
			+ "a.processid as process_id, a.name as activity_name, d.timelimit as time_limit "
			+ "from deadlines d join activities a on a.objectid = d.activity "
			+ "join activitystates s on s.objectid = a.state "
			+ "join processes p on p.objectid = a.process "
			+ "join processdefinitions pd on pd.objectid = p.processdefinition "
			+ "where d.timelimit < ? and s.keyvalue like 'open%' and pd.processdefinitionid = ?";

	/**
	 * The second parameter is bound to true, so only valid assignments are returned.
	 */
	private static final String ASSIGNED_USERS_SQL = "select resourceid from assignmentstable where activityid = ? and isvalid = ?";

	/** definicja:termin, o których powiadomienie już wyszło */
	private static final Set<String> notified = ConcurrentHashMap.newKeySet();

	public void processDeadline() {
		NotificationDefService service = SpringContext.getBean(NotificationDefService.class);
		// Collectors.toMap has no merge function here, so two deadline definitions with the same
		// id make it throw IllegalStateException.
		Map<String, NotificationDefTable> definitions = service.getAllNotificationDefs().stream()
				.filter(definition -> NotificationDefTable.conditionDeadLine.equals(definition.getConditionType()))
				.collect(Collectors.toMap(definition -> String.valueOf(definition.getId()), definition -> definition));
		// With no deadline definitions, neither recipients nor bindings are loaded.
		if (definitions.isEmpty()) {
			return;
		}
		List<NotificationRecipientTable> recipients = service.getAllProcessesNotificationsRecipients();
		for (NotificationProcActTable binding : service.getAllProcessesNotificationActivities()) {
			// The binding holds the definition id as a string, so it must equal String.valueOf of
			// the numeric id: id 12 matches "12".
			NotificationDefTable definition = definitions.get(binding.getNotificationDefId());
			if (definition == null) {
				continue;
			}
			for (Map<String, Object> activity : findOverdueActivities(binding.getProcessDefId(), binding.getActivityDefId())) {
				// The key pairs the definition with the deadline row, for example "12:345", so
				// each deadline of an activity is notified separately.
				String key = definition.getId() + ":" + activity.get("deadline_id");
				if (notified.contains(key)) {
					continue;
				}
				Set<String> users = resolveUsers(definition, recipients, (String) activity.get("activity_id"));
				// The key is marked before sending. When send returns because no user has an
				// address, the key stays set and that deadline is not tried again.
				notified.add(key);
				send(definition, activity, users);
			}
		}
	}

	private List<Map<String, Object>> findOverdueActivities(String processDefId, String activityDefId) {
		return TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
			List<Map<String, Object>> activities = new ArrayList<>();
			// A blank activity definition id means the binding covers every activity of the
			// process. Otherwise the extra filter is bound as the third parameter.
			boolean oneActivity = StringUtils.isNotBlank(activityDefId);
			String sql = oneActivity ? OVERDUE_ACTIVITIES_SQL + " and a.activitydefinitionid = ?" : OVERDUE_ACTIVITIES_SQL;
			try (PreparedStatement select = connection.prepareStatement(sql)) {
				select.setLong(1, System.currentTimeMillis());
				select.setString(2, processDefId);
				if (oneActivity) {
					select.setString(3, activityDefId);
				}
				try (ResultSet rs = select.executeQuery()) {
					while (rs.next()) {
						Map<String, Object> activity = new HashMap<>();
						activity.put("deadline_id", rs.getLong("deadline_id"));
						activity.put("activity_id", rs.getString("activity_id"));
						activity.put("process_id", rs.getString("process_id"));
						activity.put("activity_name", rs.getString("activity_name"));
						activity.put("time_limit", rs.getLong("time_limit"));
						activities.add(activity);
					}
				}
			}
			return activities;
		});
	}

	private Set<String> resolveUsers(NotificationDefTable definition, List<NotificationRecipientTable> recipients, String activityId) {
		Set<String> users = new LinkedHashSet<>();
		Set<String> excluded = new LinkedHashSet<>();
		for (NotificationRecipientTable recipient : recipients) {
			// Recipients are matched to the definition by comparing ids as text.
			if (!String.valueOf(definition.getId()).equals(recipient.getNotificationDefId())) {
				continue;
			}
			try {
				// When resolving a recipient throws IllegalArgumentException, that one recipient
				// is logged and skipped, and the others still apply.
				NotificationReceiverType type = NotificationReceiverType.getForString(recipient.getRecipientType());
				List<String> receivers = new NotificationReceiver(type, recipient.getRecipientVal()).getReceivers();
				if (BooleanUtils.toBoolean(recipient.getRecipientExcluded())) {
					excluded.addAll(receivers);
				} else {
					users.addAll(receivers);
				}
			} catch (IllegalArgumentException e) {
				log.warn("Pomijam odbiorcę powiadomienia " + definition.getId() + ": " + e.getMessage());
			}
		}
		// The users assigned to the activity are added to the explicitly listed recipients.
		if (BooleanUtils.isTrue(definition.getRecipientPerformer())) {
			users.addAll(TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
				List<String> assigned = new ArrayList<>();
				try (PreparedStatement select = connection.prepareStatement(ASSIGNED_USERS_SQL)) {
					select.setString(1, activityId);
					select.setBoolean(2, true);
					try (ResultSet rs = select.executeQuery()) {
						while (rs.next()) {
							assigned.add(rs.getString(1));
						}
					}
				}
				return assigned;
			}));
		}
		// Exclusions are applied last, so they also remove assigned performers. A user who is both
		// listed and excluded receives nothing.
		users.removeAll(excluded);
		return users;
	}

	private void send(NotificationDefTable definition, Map<String, Object> activity, Set<String> users) {
		// Each user name is looked up in the user service. Unknown users and users without an
		// email address are dropped without a log entry.
		List<String> addresses = users.stream()
				.map(userName -> ServiceFactory.getUserService().getUser(userName))
				.filter(Objects::nonNull)
				.map(User::getEmail)
				.filter(StringUtils::isNotBlank)
				.collect(Collectors.toList());
		if (addresses.isEmpty()) {
			log.info("Powiadomienie " + definition.getId() + " o terminie zadania " + activity.get("activity_id") + " nie ma odbiorców z adresem e-mail");
			return;
		}
		Map<String, String> params = new HashMap<>();
		params.put("processId", (String) activity.get("process_id"));
		params.put("activityId", (String) activity.get("activity_id"));
		params.put("activityName", (String) activity.get("activity_name"));
		// Date.toString formats the deadline in the server's default time zone.
		params.put("deadline", new Date((Long) activity.get("time_limit")).toString());
		// The template file is opened for each message and closed by try-with-resources, even when
		// sending fails.
		try (InputStream template = new FileInputStream(definition.getTemplatePath())) {
			SpringContext.getBean(EmailService.class).send(EmailMessage.builder()
					.recipients(addresses)
					.subject(definition.getSubject())
					.templateInputStream(template)
					.params(params)
					.isHtml(true)
					.build());
			log.info("Wysłano powiadomienie " + definition.getId() + " o terminie zadania " + activity.get("activity_id") + " do " + addresses);
		} catch (Exception e) {
			// A missing template or a failed send clears the mark, so the next processDeadline run
			// retries this deadline.
			notified.remove(definition.getId() + ":" + activity.get("deadline_id"));
			log.error("Nie wysłano powiadomienia " + definition.getId() + " o terminie zadania " + activity.get("activity_id"), e);
		}
	}
}
