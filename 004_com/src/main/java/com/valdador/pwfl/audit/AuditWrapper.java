package com.valdador.pwfl.audit;

import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Jedno zdarzenie audytu. log() zapisuje je przez logger audytu: pola zdarzenia trafiają do MDC
 * (userId, userip, auditType, auditStarted, auditStopped, auditDuration, auditSuccess, auditParams),
 * z których appender audytu buduje wiersz pm_audits.
 */
@Getter
public class AuditWrapper {

	public static final String PARAM_SEPARATOR = "@AUDIT_PARAM@";

	private static final Logger auditLog = LoggerFactory.getLogger("audit");

	private final AuditTypes type;
	private final String userName;
	private final String ipAddress;
	private final Date started;
	private final Date stopped;
	private final boolean success;
	private final Map<String, Object> params;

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

	public void log() {
		try {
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
}
