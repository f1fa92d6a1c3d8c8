package com.valdador.pwfl.web.jsonp;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * Request with parameters added to those of the wrapped request (an added parameter replaces one of
 * the same name), for forwarding a call to another resource of the application.
 */
public class RequestWrapper extends HttpServletRequestWrapper {

	private final Map<String, String[]> parameters;

	public RequestWrapper(HttpServletRequest request) {
		super(request);
		this.parameters = new LinkedHashMap<String, String[]>(request.getParameterMap());
	}

	public void addParameter(String name, String value) {
		parameters.put(name, new String[] { value });
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}
}
