package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.workflow.WorkflowContext;

import lombok.Getter;

/**
 * The application (tool) call running in the current thread for one activity.
 */
@Getter
public class ApplicationContext implements WorkflowContext {

	private static final ThreadLocal<ApplicationContext> CURRENT = new ThreadLocal<>();

	private final String processId;
	private final String activityId;
	private boolean enableLog = true;

	private ApplicationContext(String processId, String activityId) {
		this.processId = processId;
		this.activityId = activityId;
	}

	public static ApplicationContext activate(String processId, String activityId) {
		ApplicationContext context = new ApplicationContext(processId, activityId);
		CURRENT.set(context);
		return context;
	}

	/** The context of the current thread; IllegalStateException when no application runs. */
	public static ApplicationContext current() {
		ApplicationContext context = CURRENT.get();
		if (context == null) {
			throw new IllegalStateException("No application call is active in this thread");
		}
		return context;
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}

	public static void deactivate() {
		CURRENT.remove();
	}
}
