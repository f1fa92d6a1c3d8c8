package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.web.util.SessionUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.Map;

/**
 * Buduje zdarzenie audytu bieżącego żądania: użytkownik z sesji, adres z żądania, początek w chwili
 * getInstance(). Zdarzenie zbudowane z żądaniem (buildSuccess(request), buildFailure(request)) jest
 * od razu zapisywane i zostawiane w atrybucie żądania "audit"; zdarzenie zostawione tam przez build()
 * zapisuje na końcu żądania filtr audytu (web.filter.AuditFilter), zapisanego już nie zapisuje ponownie.
 */
public class AuditBuilder {

	public static final String REQUEST_ATTRIBUTE = "audit";

	private final Date started = new Date();
	private AuditTypes type;
	private boolean success;
	private Map<String, ?> params;

	private AuditBuilder() {
	}

	public static AuditBuilder getInstance() {
		return new AuditBuilder();
	}

	public AuditBuilder type(AuditTypes type) {
		this.type = type;
		return this;
	}

	public AuditBuilder success(boolean success) {
		this.success = success;
		return this;
	}

	public AuditBuilder params(Map<String, ?> params) {
		this.params = params;
		return this;
	}

	public AuditWrapper build() {
		HttpServletRequest request = currentRequest();
		AuditWrapper audit = build(request);
		if (request != null) {
			request.setAttribute(REQUEST_ATTRIBUTE, audit);
		}
		return audit;
	}

	public AuditWrapper buildSuccess() {
		return success(true).build();
	}

	public AuditWrapper buildFailure() {
		return success(false).build();
	}

	public AuditWrapper buildSuccess(HttpServletRequest request) {
		return logInRequest(success(true).build(request), request);
	}

	public AuditWrapper buildFailure(HttpServletRequest request) {
		return logInRequest(success(false).build(request), request);
	}

	private AuditWrapper logInRequest(AuditWrapper audit, HttpServletRequest request) {
		audit.log();
		request.setAttribute(REQUEST_ATTRIBUTE, audit);
		return audit;
	}

	private AuditWrapper build(HttpServletRequest request) {
		String ipAddress = request != null ? request.getRemoteAddr() : null;
		return new AuditWrapper(type, SessionUtils.getLoggedUserName(), ipAddress, started, new Date(), success, params);
	}

	private static HttpServletRequest currentRequest() {
		try {
			return SessionUtils.getCurrentRequest();
		} catch (IllegalStateException e) {
			// poza żądaniem (np. zadanie zaplanowane) nie ma adresu
			return null;
		}
	}
}
