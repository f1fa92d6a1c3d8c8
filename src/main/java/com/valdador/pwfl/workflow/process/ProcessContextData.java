/*
 * Holds an immutable snapshot of process variables, together with the XPDL package and process
 * definition id needed to look up a variable's declared data field.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import org.enhydra.shark.xpdl.elements.DataField;

public class ProcessContextData {

    private final org.enhydra.shark.xpdl.elements.Package processPackage;

    private final String processDefinitionId;

    private final Map<String, Variable> variables;

    public ProcessContextData(org.enhydra.shark.xpdl.elements.Package processPackage, String processDefinitionId, Map<String, Variable> variables) {
        this.processPackage = processPackage;
        this.processDefinitionId = processDefinitionId;
        // Map.copyOf makes an unmodifiable copy, so later changes to the caller's map are not seen
        // here. It throws NullPointerException for a null map or any null key or value.
        this.variables = Map.copyOf(variables);
    }

    public Map<String, Variable> getVariables() {
        return variables;
    }

    public DataField getDataField(String variableId) {
        return processPackage.getWorkflowProcess(processDefinitionId).getDataField(variableId);
    }
}
