package com.valdador.pwfl.workflow;

/**
 * Context of workflow code running in the current thread for one activity of a process.
 */
public interface WorkflowContext {

	String getProcessId();

	String getActivityId();
}
