// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.toolagent;

import java.util.Map;

import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.api.internal.toolagent.ApplicationBusy;
import org.enhydra.shark.api.internal.toolagent.ApplicationNotDefined;
import org.enhydra.shark.api.internal.toolagent.ApplicationNotStarted;
import org.enhydra.shark.api.internal.toolagent.ToolAgent;
import org.enhydra.shark.api.internal.toolagent.ToolAgentGeneralException;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.api.internal.working.WfProcessInternal;
import org.enhydra.shark.xpdl.elements.Application;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Base of tool agents: keeps the call's details (handle, application name and definition, process
 * and assignment ids, parameters, mode) and a status (0 running, 4 finished, -1 failed).
 */
public abstract class AbstractToolAgent implements ToolAgent {

	protected CallbackUtilities cus;
	protected long handle;
	protected String appName;
	protected String procInstId;
	protected String assId;
	protected AppParameter[] parameters;
	protected Integer appMode;
	protected long status = -1;
	protected Application appTool;

	public void configure(CallbackUtilities cus) throws Exception {
		this.cus = cus;
	}

	/** Keeps the call's details and looks up the application's definition in the process. */
	public void invokeApplication(SharkTransaction t, long handle, String applicationName, String procInstId, String assId, AppParameter[] parameters,
			Integer appMode) throws ApplicationNotStarted, ApplicationNotDefined, ApplicationBusy, ToolAgentGeneralException {
		this.handle = handle;
		this.appName = applicationName;
		this.procInstId = procInstId;
		this.assId = assId;
		this.parameters = parameters;
		this.appMode = appMode;
		try {
			WfProcessInternal p = SharkUtilities.getProcess(t, procInstId);
			if (p == null) {
				throw new ApplicationNotDefined("No process " + procInstId);
			}
			WorkflowProcess wp = SharkUtilities.getWorkflowProcess(p.package_id(t), p.manager_version(t), p.process_definition_id(t));
			Application app = (Application) wp.getApplications().getCollectionElement(applicationName);
			if (app == null && wp.getPackage() != null) {
				app = (Application) wp.getPackage().getApplications().getCollectionElement(applicationName);
			}
			if (app == null) {
				throw new ApplicationNotDefined("No application " + applicationName + " in process " + procInstId);
			}
			this.appTool = app;
		} catch (BaseException e) {
			throw new ToolAgentGeneralException(e);
		}
	}

	public long requestAppStatus(SharkTransaction t, long handle, String procInstId, String assId, AppParameter[] parameters)
			throws ApplicationBusy, ToolAgentGeneralException {
		return status;
	}

	public Object resolveInputParameters() {
		return null;
	}

	/** The parameters as formal name to value. */
	protected Map<String, Object> parameterValues() {
		Map<String, Object> m = new java.util.LinkedHashMap<>();
		if (parameters != null) {
			for (AppParameter p : parameters) {
				m.put(p.the_formal_name, p.the_value);
			}
		}
		return m;
	}
}
