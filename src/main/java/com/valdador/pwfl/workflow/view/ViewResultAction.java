/*
 * Describes an action link on a view result row. Each concrete action comes from one of the static
 * factories, which return a subclass; that subclass passes type, name key, path and an optional
 * confirmation key to a protected constructor and can add request parameters through setParameter.
 * getLink then joins the path and those parameters, URL-encoded in insertion order, into the link
 * to follow.
 */
package com.valdador.pwfl.workflow.view;

import com.valdador.pwfl.workflow.view.action.AbortActivityAction;
import com.valdador.pwfl.workflow.view.action.AbortProcessAction;
import com.valdador.pwfl.workflow.view.action.DeleteProcessAction;
import com.valdador.pwfl.workflow.view.action.OpenActivityAction;
import com.valdador.pwfl.workflow.view.action.ResumeActivityAction;
import com.valdador.pwfl.workflow.view.action.ShowActivityDetailsAction;
import com.valdador.pwfl.workflow.view.action.ShowProcessHistoryAction;
import com.valdador.pwfl.workflow.view.action.SuspendActivityAction;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Action offered on a row of a view result: a link to a Struts action (relative path plus
 * request parameters), the message key of its name and, when the action asks first, the message
 * key of its confirmation.
 */
public class ViewResultAction {

	public enum ViewResultActionType {
		OpenActivity,
		ShowActivityDetails,
		ShowProcessHistory,
		AbortActivity,
		AbortProcess,
		DeleteProcess,
		ResumeActivity,
		SuspendActivity
	}

	private final ViewResultActionType type;
	private final String nameKey;
	private final String relativePath;
	private final String confirmationKey;
	/**
	 * LinkedHashMap keeps parameters in the order first set, so the query string is stable;
	 * setting a name again replaces its value but keeps its place.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/**
	 * Leaves confirmationKey null, the case of an action that does not ask first.
	 */
	protected ViewResultAction(ViewResultActionType type, String nameKey, String relativePath) {
		this(type, nameKey, relativePath, null);
	}

	protected ViewResultAction(ViewResultActionType type, String nameKey, String relativePath, String confirmationKey) {
		this.type = type;
		this.nameKey = nameKey;
		this.relativePath = relativePath;
		this.confirmationKey = confirmationKey;
	}

	protected void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public ViewResultActionType getType() {
		return type;
	}

	public String getNameKey() {
		return nameKey;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public String getConfirmationKey() {
		return confirmationKey;
	}

	/**
	 * Read-only view over the live map, so callers cannot add parameters but still see later
	 * setParameter calls.
	 */
	public Map<String, String> getParameters() {
		return Collections.unmodifiableMap(parameters);
	}

	/** The relative path with the parameters as an URL-encoded query string. */
	public String getLink() {
		// Example: path "a.do" with processId "p 1" and viewId "5" gives
		// "a.do?processId=p+1&viewId=5"; with no parameters the path comes back unchanged.
		StringBuilder link = new StringBuilder(relativePath);
		char separator = '?';
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			link.append(separator).append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
			separator = '&';
		}
		return link.toString();
	}

	private static String encode(String value) {
		// A null key or value encodes as an empty string, so a null value yields "name="; UTF-8
		// percent-encodes non-ASCII characters and turns spaces into '+'.
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * The factories hide the concrete subclasses; callers only see the base type.
	 */
	public static ViewResultAction ofOpenActivity(String processId, String activityId, Long viewId) {
		return new OpenActivityAction(processId, activityId, viewId);
	}

	public static ViewResultAction ofShowActivityDetails(String processId, String activityId, Long viewId, String token) {
		return new ShowActivityDetailsAction(processId, activityId, viewId, token);
	}

	public static ViewResultAction ofShowProcessHistory(String processId, String token) {
		return new ShowProcessHistoryAction(processId, token);
	}

	public static ViewResultAction ofAbortActivity(String processId, String activityId) {
		return new AbortActivityAction(processId, activityId);
	}

	public static ViewResultAction ofAbortProcess(String processId) {
		return new AbortProcessAction(processId);
	}

	public static ViewResultAction ofDeleteProcess(String processId) {
		return new DeleteProcessAction(processId);
	}

	public static ViewResultAction ofResumeActivity(String processId, String activityId) {
		return new ResumeActivityAction(processId, activityId);
	}

	public static ViewResultAction ofSuspendActivity(String processId, String activityId) {
		return new SuspendActivityAction(processId, activityId);
	}
}
