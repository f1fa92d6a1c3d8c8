/*
 * Forwards each assignmentTransferred call, with its arguments unchanged, to the AssignmentHook
 * implementations handled by the AbstractHookProcessor base through its everyHooks helper.
 */
package com.valdador.pwfl.workflow.assignment.internal;

import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;
import com.valdador.pwfl.workflow.assignment.AssignmentHook;

import java.util.Set;

/**
 * Implementacja AssignmentHook
 */
@HookType(AssignmentHook.class)
public class AssignmentHookProcessor extends AbstractHookProcessor<AssignmentHook> implements AssignmentHook {
	@Override
	public void assignmentTransferred(String processId, String activityDefId, Set<String> recipients) {
		// The same process, activity and recipient set go to every hook.
		everyHooks(h -> h.assignmentTransferred(processId, activityDefId, recipients));
	}
}
