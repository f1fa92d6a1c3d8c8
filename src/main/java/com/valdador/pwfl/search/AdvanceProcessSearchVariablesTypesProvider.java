/*
 * Builds maps of each search variable's basic type, subtype and extended type, keyed by variable
 * name. Subtypes start from the form entries plus three fixed listbox filters. When an entry named
 * procDefId, in any letter case, carries a value, the matching workflow process is looked up. Its
 * data fields then supply types and replace subtypes. Entries with no matching data field keep
 * their form subtype, and without a process only the subtype map is filled.
 */
package com.valdador.pwfl.search;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.SharkFunctions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.stereotype.Service;

@Service
public class AdvanceProcessSearchVariablesTypesProvider {
   public AdvanceProcessSearchVariablesTypes getTypesForAdvanceSearchVariables(List<AdvanceVariableForm> advanceSearchVariables) {
      Map<String, String> extendedTypeVariables = new HashMap();
      Map<String, String> variablesTypes = new HashMap();
      Map<String, String> variablesSubTypes = new HashMap();
      // For duplicate names, the later entry overwrites the earlier one.
      advanceSearchVariables.stream().filter(Objects::nonNull).forEach((advanceVariableForm) -> {
         variablesSubTypes.put(advanceVariableForm.getName(), advanceVariableForm.getType());
      });
      // These are written after the form entries, so they replace form values with the same names.
      // A process data field with the same name can still replace them later.
      variablesSubTypes.put("procStateSelect", "LISTBOX");
      variablesSubTypes.put("taskStateSelect", "LISTBOX");
      variablesSubTypes.put("processType", "LISTBOX");
      // findAny does not promise which value is used when several procDefId entries qualify. If
      // the lookup returns null, the Optional becomes empty and wp is null.
      WorkflowProcess wp = advanceSearchVariables.stream().filter(Objects::nonNull).filter((variable) -> {
         return StringUtils.equalsIgnoreCase(variable.getName(), "procDefId");
      }).map(AdvanceVariableForm::getValue).filter(Objects::nonNull).findAny().map(SharkFunctions::getWorkflowProcessByDefId).orElse(null);
      if (wp != null) {
         for (AdvanceVariableForm searchVariable : advanceSearchVariables) {
            if (searchVariable != null) {
               String sVariableName = searchVariable.getName();
               // Starts empty, so a data field without SUBTYPE replaces the form's subtype with
               // empty text.
               String variableSubType = "";
               if (sVariableName == null) {
                  // Skips only this entry; entries after a nameless one still get types from the
                  // process.
                  continue;
               }

               DataField dataField = wp.getDataField(sVariableName);
               if (dataField != null) {
                  ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
                  DataType dtType = dataField.getDataType();
                  // The basic type is read through the data type chain, and every step of that
                  // chain is assumed to be non-null.
                  String variableType = dtType.getDataTypes().getBasicType().getType();
                  variablesTypes.put(sVariableName, variableType);
                  if (variableExtendedAttributes.containsElement("SUBTYPE")) {
                     ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
                     variableSubType = ea.getVValue();
                  }
                  if (variableExtendedAttributes.containsElement("EXTYPE")) {
                     ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("EXTYPE");
                     extendedTypeVariables.put(sVariableName, ea.getVValue());
                  }
                  if (variableExtendedAttributes.containsElement("VALUES")) {
                     ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
                     String sValues = ea.getVValue();
                     // values wrapped in '<' ... '>' drop the subtype
                     if (sValues.indexOf(60) == 0 && sValues.indexOf(62) == sValues.length() - 1) {
                        variableSubType = "";
                     }
                  }
                  // Written for every matched data field, which replaces whatever the form or the
                  // fixed entries put there.
                  variablesSubTypes.put(sVariableName, variableSubType);
               }
            }
         }
      }
      return AdvanceProcessSearchVariablesTypes.builder().variablesTypes(variablesTypes).variablesSubTypes(variablesSubTypes).extendedTypeVariables(extendedTypeVariables).build();
   }
}
