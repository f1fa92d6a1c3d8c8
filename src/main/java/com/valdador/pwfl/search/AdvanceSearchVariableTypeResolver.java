/*
 * Decides how a process variable is treated in search results, using the process definition that a
 * definition id selects. One method maps the extended type resolver's answer onto a small set of
 * result types. Another reports whether the data field is flagged as an array, and a third picks a
 * value type through the variable type resolver. Package lookups go through the package manager
 * instance taken when the object is created.
 */
package com.valdador.pwfl.search;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.results.AdvanceSearchVariableType;
import com.valdador.pwfl.workflow.variable.ExtendedVariableTypeResolver;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;
import com.valdador.pwfl.workflow.variable.type.ExtendedVariableType;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdvanceSearchVariableTypeResolver {
   private final XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
   @Autowired
   private VariableTypeResolver variableTypeResolver;
   @Autowired
   private ExtendedVariableTypeResolver extendedVariableTypeResolver;

   /**
    * Password, username and link map to their own result types. Any other extended type yields
    * NORMAL.
    */
   public AdvanceSearchVariableType resolveVariableExtendedType(String processDefinitionId, String variableId) {
      ExtendedVariableType extendedVariableType = this.extendedVariableTypeResolver.resolveExtendedVariableType(processDefinitionId, variableId);
      AdvanceSearchVariableType type;
      switch (extendedVariableType) {
         case PASSWORD:
            type = AdvanceSearchVariableType.PASSWORD;
            break;
         case USERNAME:
            type = AdvanceSearchVariableType.USER;
            break;
         case LINK:
            type = AdvanceSearchVariableType.LINK;
            break;
         default:
            type = AdvanceSearchVariableType.NORMAL;
      }

      return type;
   }

   public boolean isTableVariable(String processDefinitionId, String variableId) {
      // The definition id must resolve to a loaded package, because the package and its process
      // are dereferenced without checks.
      WorkflowProcess workflowProcess = this.xpdlPackageManager.getPackageByProcessDefinitionId(processDefinitionId).getWorkflowProcess(processDefinitionId);
      DataField dataField = workflowProcess.getDataField(variableId);
      // A missing data field gives false. Otherwise the field must carry ARRAY with the value
      // true.
      return dataField != null && ExtAttrUtils.hasExtAttr(dataField.getExtendedAttributes(), "ARRAY", "true");
   }

   public Type<?> resolveVariableType(String processDefinitionId, String variableId) {
      WorkflowProcess workflowProcess = this.xpdlPackageManager.getPackageByProcessDefinitionId(processDefinitionId).getWorkflowProcess(processDefinitionId);
      DataField dataField = workflowProcess.getDataField(variableId);
      // Unknown variables fall back to the string type instead of failing.
      return dataField == null ? Types.STRING : this.variableTypeResolver.guessType(dataField);
   }
}
