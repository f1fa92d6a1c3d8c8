/*
 * Maps an XPDL data field to an ExtendedVariableType by reading its EXTYPE extended attribute,
 * either from the field itself or by locating the field through the process definition id; a
 * missing field or a blank attribute yields NORMAL.
 */
package com.valdador.pwfl.workflow.variable;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;
import com.valdador.pwfl.workflow.variable.type.ExtendedVariableType;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.stereotype.Component;

@Component
public class ExtendedVariableTypeResolver {

  private final XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();

  public ExtendedVariableType resolveExtendedVariableType(String processDefinitionId,
      String variableId) {
    WorkflowProcess workflowProcess = xpdlPackageManager.getPackageByProcessDefinitionId(
        processDefinitionId).getWorkflowProcess(processDefinitionId);
    DataField dataField = workflowProcess.getDataField(variableId);

    return resolveExtendedVariableType(dataField);
  }

  public ExtendedVariableType resolveExtendedVariableType(DataField dataField) {
    if (dataField == null) {
      return ExtendedVariableType.NORMAL;
    }
    String exType = ExtAttrUtils.getExtAttrValue(dataField.getExtendedAttributes(), "EXTYPE");
    if (StringUtils.isBlank(exType)) {
      return ExtendedVariableType.NORMAL;
    }
    // Matching is exact and case-sensitive against constant names, so an EXTYPE of unknown or
    // differently cased text also falls back to NORMAL.
    return Arrays.stream(ExtendedVariableType.values())
        .filter(extendedVariableType -> extendedVariableType.name().equals(exType))
        .findFirst()
        .orElse(ExtendedVariableType.NORMAL);
  }

}
