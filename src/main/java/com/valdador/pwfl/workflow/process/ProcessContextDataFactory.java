/*
 * Assembles a ProcessContextData for one running process from three sources: the XPDL package that
 * holds its definition, the process definition id from ProcessService, and the live process
 * context. VariableFactory turns that context into typed variables. Nothing is cached, so each
 * call reads the package manager and ProcessService again.
 */
package com.valdador.pwfl.workflow.process;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@FieldDefaults(level=AccessLevel.PRIVATE, makeFinal=true)
public class ProcessContextDataFactory {
	
	ProcessService processService;
	VariableFactory variableFactory;
	
	public ProcessContextData create(String processId) {
		org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance().getPackageByProcessId(processId);
		String processDefinitionId = processService.getProcess(processId).getProcessDefinition().getProcessDefinitionId();
		
		Map<String, Object> processContext = processService.getProcessContext(processId);
		Map<String, Variable> variables = variableFactory.createVariables(processId, null, processContext, false);
		
		return new ProcessContextData(processPackage, processDefinitionId, variables);
	}
}
