/*
 * Builds a map from the ids of process calendar variables to their translated names. It finds the
 * package and workflow process for the process definition id and keeps only the variables that
 * exist as data fields of that process. Each name is read through I18Nxpdl, using a key built from
 * the package, the process and the data field.
 */
package com.valdador.pwfl.calendar.process;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.calendar.CalendarVariable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.stereotype.Component;

@Component
class CalendarVariableTranslationService {

    public Map<String, String> getVariableTranslation(List<CalendarVariable> variables, String processDefId) {
        var xpdl = new I18Nxpdl();
        var pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(processDefId);
        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);
        var translations = new HashMap<String, String>();

        // An empty list yields an empty map, and a repeated id just writes its key again.
        var variableIds = variables.stream().map(CalendarVariable::getId).toList();
        for (var variableId : variableIds) {
            DataField dataField = workflowProcess.getDataField(variableId);
            // A variable that is not a data field of this process is left out of the map rather
            // than mapped to null.
            if (dataField == null) {
                continue;
            }

            var translatedName = xpdl.getString(XpdlKey.forPackage(pack.getId()).forProcess(processDefId).forDataField(variableId).getKey());
            translations.put(variableId, translatedName);
        }

        return translations;
    }
}
