/*
 * Builds an id-to-name map of the variables of a process definition, found by its definition id
 * through SharkFunctions, in the order the variable map gives them.
 */
package com.talrarex.util.workflowData;

import com.talrarex.util.SharkFunctions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Dane definicji procesu (zmienne).
 */
public class ProcessData {

	/**
	 * Zmienne definicji procesu (pakietu, procesu, parametry formalne): id -> nazwa (dla
	 * parametrow formalnych - id).
	 */
	public Map<String, Object> getProcessVariableIdNameMap(String processDefId) {
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		// An unknown definition id gives an empty map, not null.
		if (wp == null) {
			return result;
		}
		// getAllVariables returns a raw map, so each entry is cast and its key is turned into text
		// with String.valueOf.
		for (Object entry : wp.getAllVariables().entrySet()) {
			Map.Entry<?, ?> variable = (Map.Entry<?, ?>) entry;
			Object element = variable.getValue();
			String id = String.valueOf(variable.getKey());
			// Only a DataField has a name to use; any other element maps to its own id.
			result.put(id, element instanceof DataField ? ((DataField) element).getName() : id);
		}
		return result;
	}
}
