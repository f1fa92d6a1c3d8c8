/*
 * Lists the variables of a process definition as id and display-name pairs. They are read from the
 * XPDL workflow process that SharkFunctions finds for the definition id.
 */
package com.talrarex.struts.action;

import com.talrarex.util.ActivityVariable;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;

import org.apache.struts.action.Action;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.XMLCollectionElement;

/**
 * Zmienne procesu.
 */
public class ShowVariablesAction extends Action
{
	/**
	 * Zmienne definicji procesu (pakietu, procesu i parametry formalne) - id i nazwa; pusta lista
	 * gdy definicji brak.
	 */
	public ArrayList<ActivityVariable> GetVarablesForProcess(String procDefId)
	{
		ArrayList<ActivityVariable> alVars = new ArrayList<ActivityVariable>();
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procDefId);
		if (wp == null)
			return alVars;
		for (Object variable : wp.getAllVariables().values())
		{
			ActivityVariable activityVariable = new ActivityVariable();
			activityVariable.m_sVariableName = ((XMLCollectionElement) variable).getId();
			// Only DataField entries carry a separate name to show. Any other variable, such as a
			// formal parameter, shows its id as its view name.
			activityVariable.m_sVariableViewName = variable instanceof DataField ? ((DataField) variable).getName()
					: activityVariable.m_sVariableName;
			alVars.add(activityVariable);
		}
		return alVars;
	}
}
