package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;

/**
 * The variables of one activity as the form components (applications, validators, setters, ...)
 * see them. Values set on them are written back to the activity by {@link #synchronize}.
 */
public class ActivityContextMap {

	private final String processId;
	private final String activityId;
	private final Map<String, Variable> variables;

	public ActivityContextMap(String processId, String activityId, Map<String, Variable> variables) {
		this.processId = processId;
		this.activityId = activityId;
		this.variables = variables;
	}

	public String getProcessId() {
		return processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public Map<String, Variable> getVariables() {
		return variables;
	}

	public Variable getVariable(String variableId) {
		return variables.get(variableId);
	}

	/** Values (in their basic type) of the variables set since they were read or last written back. */
	public Map<String, Object> getValuesToSynchronize() {
		Map<String, Object> values = new LinkedHashMap<>();
		for (Map.Entry<String, Variable> entry : variables.entrySet()) {
			if (entry.getValue().hasPhantomValue()) {
				values.put(entry.getKey(), entry.getValue().getValueAsBasicType());
			}
		}
		return values;
	}

	/** Writes the changed values to the activity in the given engine transaction. */
	public void synchronize(SharkTransaction transaction) throws Exception {
		Map<String, Object> values = getValuesToSynchronize();
		if (values.isEmpty()) {
			return;
		}
		WfActivity activity = SharkUtils.getExecutionAdministration().getActivity(transaction, processId, activityId);
		activity.set_process_context(transaction, values);
		for (String variableId : values.keySet()) {
			variables.get(variableId).valueSynchronized();
		}
	}
}
