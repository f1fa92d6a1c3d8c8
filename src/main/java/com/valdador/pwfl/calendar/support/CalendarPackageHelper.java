/*
 * Queries the process definition packages held by the XPDL package manager singleton, to tell
 * whether a process is loaded and which variable names it declares.
 */
package com.valdador.pwfl.calendar.support;

import com.talrarex.util.XpdlPackageManager;

import java.util.List;
import java.util.Objects;

import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.stereotype.Component;

@Component
public class CalendarPackageHelper {

	public boolean isProcessLoaded(String processDefId) {
		org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance()
				.getPackageByProcessDefinitionId(processDefId);
		return processPackage != null;
	}

	/**
	 * Keeps, in input order, only the names that match a data field of the process, and assumes a
	 * package is registered for processDefId.
	 */
	public List<String> filterNonExistingVariables(String processDefId, List<String> variables) {
		org.enhydra.shark.xpdl.elements.Package xpdlPackage = XpdlPackageManager.getInstance()
				.getPackageByProcessDefinitionId(processDefId);
		WorkflowProcess workflowProcess = xpdlPackage.getWorkflowProcess(processDefId);
		return variables.stream()
				.filter(variable -> Objects.nonNull(workflowProcess.getDataField(variable)))
				.toList();
	}

}
