package com.valdador.pwfl.workflow.application.errorhandler;

import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.InvokeApplicationException;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

/**
 * Stops the acceptance of the activity when its application fails: leaves the comment on the activity
 * and rethrows, with the user message (when given) as the message of the failure.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Slf4j
public class BlockErrorHandler extends CommentErrorHandler implements ApplicationErrorHandler {

	private String userMessage;

	@Override
	public void handle(Exception exception) {
		log.error("Application throws an error, acceptance will be stopped.", exception);
		WorkflowContext context = AcceptanceContext.isActive() ? AcceptanceContext.current()
				: ApplicationContext.isActive() ? ApplicationContext.current() : null;
		if (context != null) {
			addCommentToActivity(context.getProcessId(), context.getActivityId());
		}
		throw new InvokeApplicationException(userMessage != null ? new Exception(userMessage, exception) : exception);
	}

	@Override
	public String toString() {
		return "[ comment=" + getComment() + "; userMessage=" + userMessage + " ]";
	}
}
