/*
 * Maps calendar variable ids to the translated names of the matching data fields in one process
 * definition. It finds the package holding that definition. For each variable it builds a key from
 * the package id, the process definition id and the variable id, and reads the string through
 * I18Nxpdl.
 */
package com.valdador.pwfl.calendar;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.stereotype.Component;

@Component
public class CalendarVariableTranslationService {
   public Map<String, String> getVariableTranslation(List<CalendarVariable> variables, String processDefId) {
      I18Nxpdl xpdl = new I18Nxpdl();

      org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(processDefId);
      WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);

      Map<String, String> translations = new HashMap<>();
      List<String> variableIds = variables.stream()
            .map(CalendarVariable::getId)
            .toList();

      for (String variableId : variableIds) {
         DataField dataField = workflowProcess.getDataField(variableId);
         // Ids with no data field in this process are skipped, and a repeated id is stored once,
         // so the map can hold fewer entries than there are variables. For variables a, b, a where
         // only a is a field, the result has one entry, for a.
         if(dataField == null){
            continue;
         }

         String translatedName = xpdl.getString(
               XpdlKey.forPackage(pack.getId())
                     .forProcess(processDefId)
                     .forDataField(variableId)
                     .getKey()
         );

         translations.put(variableId, translatedName);
      }

      return translations;
   }
}
