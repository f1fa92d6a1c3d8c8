/*
 * Collects the fields of one audit event through chained setters and turns them into an
 * AuditWrapper in build(). Unlike the request-bound builder, it reads nothing from the session or
 * the request, so every value comes from the caller and an unset one stays null.
 */
package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;
import java.util.Map;

/**
 * Buduje zdarzenie audytu z wartości podanych wprost (użytkownik, adres, czasy).
 */
public class ManualAuditBuilder {

	/** wartość nieznanego adresu (lub użytkownika) w audycie */
	public static final String UNKNOWN = "unknown";

	private AuditTypes type;
	private String username;
	private String ipAddress;
	private Date started;
	private Date stopped;
	private boolean success;
	private Map<String, ?> params;

	protected ManualAuditBuilder() {
	}

	public static ManualAuditBuilder getInstance() {
		return new ManualAuditBuilder();
	}

	public ManualAuditBuilder type(AuditTypes type) {
		this.type = type;
		return this;
	}

	public ManualAuditBuilder username(String username) {
		this.username = username;
		return this;
	}

	public ManualAuditBuilder ipAddress(String ipAddress) {
		this.ipAddress = ipAddress;
		return this;
	}

	public ManualAuditBuilder started(Date started) {
		this.started = started;
		return this;
	}

	/**
	 * Bez podanego końca zdarzenie kończy się w chwili build().
	 */
	public ManualAuditBuilder stopped(Date stopped) {
		this.stopped = stopped;
		return this;
	}

	public ManualAuditBuilder success(boolean success) {
		this.success = success;
		return this;
	}

	public ManualAuditBuilder params(Map<String, ?> params) {
		this.params = params;
		return this;
	}

	public AuditWrapper build() {
		// Each call gives a new wrapper that has not been written yet, so the caller still has to
		// call log() on it. The wrapper copies params, and with no start time the start equals the
		// stop, which gives a duration of 0.
		return new AuditWrapper(type, username, ipAddress, started, stopped, success, params);
	}
}
