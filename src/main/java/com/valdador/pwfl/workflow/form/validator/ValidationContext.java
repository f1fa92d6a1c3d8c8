package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.form.validator.error.DefinedConfirmation;
import com.valdador.pwfl.workflow.form.validator.error.DefinedError;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;

import lombok.Getter;
import lombok.Setter;

/**
 * State of the form validation running in the current thread: the activity and action validated,
 * the errors gathered and the error and confirmation defined for the validator running now.
 * Function call logging is off from activation until a validator has run successfully.
 */
@Getter
public class ValidationContext {

	private static final ThreadLocal<ValidationContext> CURRENT = new ThreadLocal<>();

	private final String processId;
	private final String activityId;
	private final String actionName;
	private final ValidationErrors validationErrors;
	@Setter
	private DefinedConfirmation confirmation;
	@Setter
	private DefinedError error;
	private boolean enableLog;

	private ValidationContext(String processId, String activityId, String actionName, ValidationErrors validationErrors) {
		this.processId = processId;
		this.activityId = activityId;
		this.actionName = actionName;
		this.validationErrors = validationErrors;
	}

	public static ValidationContext activate(String processId, String activityId, String actionName, ValidationErrors errors) {
		ValidationContext context = new ValidationContext(processId, activityId, actionName, errors);
		CURRENT.set(context);
		return context;
	}

	/** The context of the current thread; IllegalStateException when no validation runs. */
	public static ValidationContext current() {
		ValidationContext context = CURRENT.get();
		if (context == null) {
			throw new IllegalStateException("No validation is active in this thread");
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
