// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.toolagent;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/** Runs an application called from an activity. */
public interface ToolAgent {

	void configure(CallbackUtilities cus) throws Exception;

	void invokeApplication(SharkTransaction t, long handle, String applicationName, String procInstId, String assId,
			AppParameter[] parameters, Integer appMode) throws ApplicationNotStarted, ApplicationNotDefined, ApplicationBusy, ToolAgentGeneralException;

	long requestAppStatus(SharkTransaction t, long handle, String procInstId, String assId, AppParameter[] parameters)
			throws ApplicationBusy, ToolAgentGeneralException;

	/** The input parameters the last call resolved (null when the agent keeps none). */
	Object resolveInputParameters();
}
