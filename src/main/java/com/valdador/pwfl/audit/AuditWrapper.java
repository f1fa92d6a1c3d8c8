package com.valdador.pwfl.audit;

import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.database.sequence.SequenceUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Jedno zdarzenie audytu. log() zapisuje je (raz) przez logger audytu: pola zdarzenia trafiają do MDC
 * (auditId, userId, userip, auditType, auditStarted, auditStopped, auditDuration, auditSuccess, auditParams),
 * z których appender audytu (database.logging.AuditDBAppender) buduje wiersz pm_audits; auditId to kolejna
 * wartość sekwencji pm_audits_id_seq.
 */
@Getter
public class AuditWrapper {

	public static final String PARAM_SEPARATOR = "@AUDIT_PARAM@";

	private static final String AUDIT_ID_SEQUENCE = "pm_audits_id_seq";

	private static final Logger auditLog = LoggerFactory.getLogger("audit");

	private static final Logger log = LoggerFactory.getLogger(AuditWrapper.class);

	private final AuditTypes type;
	private final String userName;
	private final String ipAddress;
	private final Date started;
	private final Date stopped;
	private final boolean success;
	private final Map<String, Object> params;
	private boolean logged;

	public AuditWrapper(AuditTypes type, String userName, String ipAddress, Date started, Date stopped, boolean success,
			Map<String, ?> params) {
		this.type = type;
		this.userName = userName;
		this.ipAddress = ipAddress;
		this.stopped = stopped != null ? stopped : new Date();
		this.started = started != null ? started : this.stopped;
		this.success = success;
		this.params = params != null ? new LinkedHashMap<>(params) : new LinkedHashMap<>();
	}

	/**
	 * Parametry w postaci zapisywanej w audycie: "klucz=wartość" rozdzielone {@link #PARAM_SEPARATOR}.
	 */
	public String getFormattedParams() {
		return params.entrySet().stream()
				.map(entry -> entry.getKey() + "=" + (entry.getValue() == null ? "" : entry.getValue()))
				.collect(Collectors.joining(PARAM_SEPARATOR));
	}

	/**
	 * Zapisuje zdarzenie raz: kolejne wywołania (np. filtr audytu na końcu żądania po buildSuccess(request))
	 * niczego nie zapisują.
	 */
	public void log() {
		if (logged) {
			return;
		}
		logged = true;
		try {
			MDC.put("auditId", nextAuditId());
			MDC.put("userId", userName != null ? userName : "");
			MDC.put("userip", ipAddress != null ? ipAddress : "");
			MDC.put("auditType", type != null ? type.name() : "");
			MDC.put("auditStarted", String.valueOf(started.getTime()));
			MDC.put("auditStopped", String.valueOf(stopped.getTime()));
			MDC.put("auditDuration", String.valueOf(stopped.getTime() - started.getTime()));
			MDC.put("auditSuccess", String.valueOf(success));
			MDC.put("auditParams", getFormattedParams());
			auditLog.info("{} user={} ip={} success={} params={}", type, userName, ipAddress, success, getFormattedParams());
		} finally {
			MDC.remove("auditId");
			MDC.remove("userId");
			MDC.remove("userip");
			MDC.remove("auditType");
			MDC.remove("auditStarted");
			MDC.remove("auditStopped");
			MDC.remove("auditDuration");
			MDC.remove("auditSuccess");
			MDC.remove("auditParams");
		}
	}

	/**
	 * Identyfikator wiersza audytu; bez bazy (brak identyfikatora) zdarzenie trafia tylko do logu.
	 */
	private static String nextAuditId() {
		try {
			return String.valueOf(SequenceUtils.nextValue(AUDIT_ID_SEQUENCE));
		} catch (RuntimeException e) {
			log.warn("Could not get the next audit id: {}", e.getMessage());
			return "";
		}
	}
}
