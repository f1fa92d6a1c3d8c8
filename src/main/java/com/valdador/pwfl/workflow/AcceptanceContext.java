package com.valdador.pwfl.workflow;

import lombok.Getter;

/**
 * State of the acceptance of an activity running in the current thread: the activity and the
 * action it is accepted with. Function call logging is off from activation until a variable
 * setter has run.
 */
@Getter
public class AcceptanceContext implements WorkflowContext {

	private static final ThreadLocal<AcceptanceContext> CURRENT = new ThreadLocal<>();

	private final String processId;
	private final String activityId;
	private final String actionName;
	private boolean enableLog;

	private AcceptanceContext(String processId, String activityId, String actionName) {
		this.processId = processId;
		this.activityId = activityId;
		this.actionName = actionName;
	}

	public static AcceptanceContext activate(String processId, String activityId, String actionName) {
		AcceptanceContext context = new AcceptanceContext(processId, activityId, actionName);
		CURRENT.set(context);
		return context;
	}

	/** The context of the current thread; IllegalStateException when no acceptance runs. */
	public static AcceptanceContext current() {
		AcceptanceContext context = CURRENT.get();
		if (context == null) {
			throw new IllegalStateException("No acceptance is active in this thread");
		}
		return context;
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}

	public static void deactivate() {
		CURRENT.remove();
	}

	public void enableLogging() {
		this.enableLog = true;
	}
}
