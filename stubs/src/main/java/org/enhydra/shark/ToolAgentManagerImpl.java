// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.api.internal.toolagent.ToolAgent;
import org.enhydra.shark.api.internal.toolagent.ToolAgentGeneralException;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.toolagent.SOAPToolAgent;
import org.enhydra.shark.xpdl.XMLComplexElement;
import org.enhydra.shark.xpdl.XMLElement;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Application;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.Tool;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Runs the applications (tools) of tool activities: each tool names an application of the process
 * or package; its tool agent class is the application's ToolAgentClass extended attribute, else the
 * DefaultToolAgent setting. Actual parameters are activity variables; OUT and INOUT values are
 * written back to the activity.
 */
public class ToolAgentManagerImpl {

	public void executeActivity(SharkTransaction t, WfActivityInternal act) throws BaseException, ToolAgentGeneralException {
		new ToolRunner(this, t, act).run();
	}

	static Application application(WorkflowProcess wp, String appId) {
		Application app = (Application) wp.getApplications().getCollectionElement(appId);
		if (app == null && wp.getPackage() != null) {
			app = (Application) wp.getPackage().getApplications().getCollectionElement(appId);
		}
		return app;
	}

	ToolAgent createAgent(Application app) throws ToolAgentGeneralException {
		String cls = null;
		ExtendedAttribute ea = app.getExtendedAttributes().getFirstExtendedAttributeForName("ToolAgentClass");
		if (ea != null) {
			cls = ea.getVValue();
		}
		if (cls == null || cls.trim().isEmpty()) {
			cls = Shark.getInstance().getProperties().getProperty("DefaultToolAgent");
		}
		if (cls == null || cls.trim().isEmpty()) {
			throw new ToolAgentGeneralException("No tool agent for application " + app.getId());
		}
		try {
			ToolAgent agent;
			if (SOAPToolAgent.class.getName().equals(cls.trim())) {
				agent = SOAPToolAgent.createAgent();
			} else {
				agent = (ToolAgent) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
			}
			agent.configure(SharkEngineManager.getInstance().getCallbackUtilities());
			return agent;
		} catch (ToolAgentGeneralException e) {
			throw e;
		} catch (Exception e) {
			throw new ToolAgentGeneralException("Cannot create tool agent " + cls + " for application " + app.getId(), e);
		}
	}

	/** Runs the tools of one activity in a transaction. */
	public static class ToolRunner {

		protected final ToolAgentManagerImpl manager;
		protected final SharkTransaction transaction;
		protected final WfActivityInternal activity;
		protected final Activity actDef;
		protected final WorkflowProcess processDef;
		protected final String processId;
		protected final String activityId;

		public ToolRunner(ToolAgentManagerImpl manager, SharkTransaction t, WfActivityInternal wai) throws BaseException {
			this.manager = manager;
			this.transaction = t;
			this.activity = wai;
			this.processId = wai.container(t).key(t);
			this.activityId = wai.key(t);
			Map<String, Object> p = WfEngine.processRow(t, processId);
			this.processDef = WfEngine.processDefinition(WfEngine.str(p.get("pkgid")), WfEngine.str(p.get("pkgver")), WfEngine.str(p.get("pdefid")));
			this.actDef = SharkUtilities.getActivityDefinition(t, wai, processDef, wai.block_activity(t));
		}

		public void run() throws BaseException, ToolAgentGeneralException {
			for (Object o : actDef.getActivityTypes().getImplementation().getImplementationTypes().getTools().toElements()) {
				try {
					invokeApplication((Tool) o);
				} catch (BaseException | ToolAgentGeneralException e) {
					throw e;
				} catch (Throwable e) {
					throw new ToolAgentGeneralException(e);
				}
			}
		}

		/** Calls the tool's application; gives the input parameters the agent resolved, if any. */
		protected Optional<Object> invokeApplication(Tool tool) throws Throwable {
			Application app = application(processDef, tool.getId());
			if (app == null) {
				throw new ToolAgentGeneralException("No application " + tool.getId() + " in process " + processDef.getId());
			}
			ToolAgent agent = manager.createAgent(app);
			Map<String, Object> ctx = WfEngine.activityContext(transaction, processId, activityId);
			List<AppParameter> params = new ArrayList<>();
			List<String> actuals = actualParameters(tool);
			List<?> formals = app.getApplicationTypes().getFormalParameters().toElements();
			for (int i = 0; i < actuals.size(); i++) {
				String actual = actuals.get(i);
				FormalParameter fp = i < formals.size() ? (FormalParameter) formals.get(i) : null;
				Object value = ctx.containsKey(actual) ? ctx.get(actual) : actual;
				params.add(new AppParameter(actual, fp == null ? actual : fp.getId(), fp == null ? "IN" : fp.getMode(), value,
						value == null ? Object.class : value.getClass()));
			}
			AppParameter[] arr = params.toArray(new AppParameter[0]);
			String user = WfEngine.str(WfEngine.activityRow(transaction, processId, activityId).get("resourceid"));
			if (user == null) {
				user = WfEngine.str(WfEngine.processRow(transaction, processId).get("resourcerequesterid"));
			}
			agent.invokeApplication(transaction, System.nanoTime(), app.getId(), processId, SharkUtilities.createAssignmentKey(activityId, user), arr, null);
			java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
			for (AppParameter p : arr) {
				if (p.the_mode != null && p.the_mode.toUpperCase().contains("OUT") && ctx.containsKey(p.the_actual_name)) {
					out.put(p.the_actual_name, p.the_value);
				}
			}
			if (!out.isEmpty()) {
				WfEngine.setActivityContext(transaction, processId, activityId, out, true);
			}
			return Optional.ofNullable(agent.resolveInputParameters());
		}

		private static List<String> actualParameters(Tool tool) {
			List<String> r = new ArrayList<>();
			XMLElement aps = tool.get("ActualParameters");
			if (aps instanceof XMLComplexElement) {
				for (Object o : ((XMLComplexElement) aps).toElements()) {
					r.add(((XMLElement) o).toValue());
				}
			}
			return r;
		}
	}
}
