/*
 * Error handler that logs the failure, optionally writes given values into workflow variables,
 * then adds its comment to the current activity and lets the process go on. Each value string is
 * converted by its variable's type before it is stored. Process and activity ids come from the
 * acceptance context when it is active, else from the application context.
 */
package com.valdador.pwfl.workflow.application.errorhandler;

import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Arrays;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

@Data
@EqualsAndHashCode(callSuper = true)
@Slf4j
public class ContinueErrorHandler extends CommentErrorHandler implements ApplicationErrorHandler {

	private Variable[] variables;
	private String[] values;

	@Override
	public void handle(Exception ex) {
		log.info("Application throws an error, but acceptance will be continued.");
		log.error(ex.getMessage(), ex);
		// Values are set only when both arrays are non-empty, equal in length and free of nulls,
		// pairing variables[i] with values[i]; otherwise none are set and the comment is still
		// added.
		if (variables != null && values != null && variables.length != 0 && values.length != 0
				&& values.length == variables.length) {
			if (!Arrays.asList(variables).contains(null) && !Arrays.asList(values).contains(null)) {
				int index = 0;
				for (Variable variable : variables) {
					this.setVariable(variable, values[index++]);
				}
				log.info("All variables were set.");
			}
		}
		WorkflowContext context = this.getContext();
		this.addCommentToActivity(context.getProcessId(), context.getActivityId());
	}

	private WorkflowContext getContext() {
		return (AcceptanceContext.isActive()) ? AcceptanceContext.current() : ApplicationContext.current();
	}

	/**
	 * A conversion failure is logged and rethrown, so handle stops before adding the comment and
	 * any variables already set stay set.
	 */
	private void setVariable(Variable var, String value) {
		try {
			var.setValue(var.getType().convert(value));
		} catch (RuntimeException ex) {
			log.error(
					"Could not set variable[{}] of type [{}] with value [{}]. Cannot execute CONTINUE error handler, so acceptation will be stopped.",
					var.getId(), var.getType().name(), value);
			throw ex;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[ ");
		builder.append("comment=").append(this.getComment());
		builder.append("; variablesWithValuesToSet=").append(this.variablesToString());
		builder.append(" ]");
		return builder.toString();
	}

	/**
	 * Mirrors the checks in handle except for null entries in values, which print as "null"; ids
	 * a, b with values 1, 2 give "[a=1][b=2]".
	 */
	private String variablesToString() {
		if (variables == null || variables.length == 0) {
			return "";
		}
		if (values == null || values.length == 0) {
			return "";
		}
		if (variables.length != values.length) {
			return "";
		}
		if (Arrays.asList(this.variables).contains(null)) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		int index = 0;
		for (Variable variable : variables) {
			builder.append("[").append(variable.getId()).append("=").append(values[index++]).append("]");
		}
		return builder.toString();
	}
}
