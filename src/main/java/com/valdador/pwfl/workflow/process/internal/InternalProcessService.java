/*
 * Shark-level operations on process trees, plus the check of whether a user may open an activity.
 * Some methods work inside a SharkTransaction supplied by the caller, while
 * getProcessAndSubProcessIds takes only a process id.
 */
package com.valdador.pwfl.workflow.process.internal;

import java.util.Set;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public interface InternalProcessService {

	WfProcess getRootProcessId(SharkTransaction shTran, WfProcess wf);

	Set<String> getProcessAndSubProcessIdsRecursive(SharkTransaction shTran, WfProcess wf);

	Set<String> getProcessAndSubProcessIds(String processId);
	
	public WfAssignment checkIfCanOpen(SharkTransaction tran, String userName, String processId, String activityId);

}
