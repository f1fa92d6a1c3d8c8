/*
 * Builds a field whose options are the active variables of a given view, filled in eagerly by the
 * constructor. Each view variable is labelled from a fixed table of predefined names, or failing
 * that from the data fields of the process definition named by the view's procDefId variable, read
 * through Shark's package manager. The two state variables also receive six nested state options.
 * Any failure while loading is logged, and the options collected up to that point are kept.
 */
package com.valdador.pwfl.web.support.distinction;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.distinction.domain.FieldType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class ViewListField extends ListField {

    private Logger log = Logger.getLogger(ViewListField.class);

    /**
     * The options are built before the constructor returns, so creating the field queries the
     * view's variables and possibly the process definition.
     */
    public ViewListField(String viewId) {
        super(FieldType.VIEW_LIST.getType(), "viewList", MessageHelper.getMessage("Zmienne_widoku"));
        setValues(getViewValues(viewId));
    }


    private List<ListValue> getViewValues(String viewId) {

        List<ListValue> values = new ArrayList<>();

        try {
            // Zmienne predefiniowane 
            Map<String, String> hmNameProcVar = new HashMap<String, String>();
            hmNameProcVar.put("procDefId", MessageHelper.getMessage("n_a"));
            hmNameProcVar.put("processType", MessageHelper.getMessage("Typ_procesu"));
            hmNameProcVar.put("procName", MessageHelper.getMessage("Nazwa_procesu"));
            hmNameProcVar.put("procDescr", MessageHelper.getMessage("Opis_procesu"));
            hmNameProcVar.put("procInitiator", MessageHelper.getMessage("Inicjator"));
            hmNameProcVar.put("procStateSelect", MessageHelper.getMessage("Status_procesu"));
            hmNameProcVar.put("realizationPercent", MessageHelper.getMessage("Procent_realizacji"));
            hmNameProcVar.put("procStart", MessageHelper.getMessage("Data_rozpoczecia"));
            hmNameProcVar.put("procFinish", MessageHelper.getMessage("Data_zakonczenia"));
            hmNameProcVar.put("processDeadline", MessageHelper.getMessage("Przekroczenie_terminu_w_dn"));
            hmNameProcVar.put("taskName", MessageHelper.getMessage("Nazwa_zadania"));
            hmNameProcVar.put("taskStateSelect", MessageHelper.getMessage("Status_zadania"));
            hmNameProcVar.put("taskUser", MessageHelper.getMessage("Uzytkownik"));
            hmNameProcVar.put("taskStart", MessageHelper.getMessage("Data_rozpoczecia"));
            hmNameProcVar.put("taskFinish", MessageHelper.getMessage("Data_zakonczenia"));
            hmNameProcVar.put("taskDeadline", MessageHelper.getMessage("Przekroczenie_terminu_zadania_w_dn"));
            hmNameProcVar.put("onlyActiveTask", MessageHelper.getMessage("Tylko_zadania_do_wykonania"));
            hmNameProcVar.put("onlyLoggedUserTask", MessageHelper.getMessage("Tylko_moje_zadania"));

            ArrayList<AdvanceSearchVariableTable> alAdvVariables = CoreTools.getAllAdvanceSearchVariableInView(viewId);
            String sProcessDefId = "";
            Map<String, Object> mapProcessVariable = null;

            for (int i = 0; i < alAdvVariables.size(); i++) {
                AdvanceSearchVariableTable advSearchVariable = alAdvVariables.get(i);

                // Extra variables are never offered as options.
                if (advSearchVariable.isExtra()) {
                    continue;
                }

                String sVariableId = advSearchVariable.getName();

                // The procDefId row loads the process field map even when that row is inactive,
                // because this check runs before the active test. Variables listed before that row
                // are resolved while the map is still null.
                if (advSearchVariable.getName().compareToIgnoreCase("procDefId") == 0) {
                    sProcessDefId = advSearchVariable.getValue();
                    if (StringUtils.isNotEmpty(sProcessDefId)) {
                        mapProcessVariable = getProcessVariableIdNameMap(sProcessDefId);
                    }
                }

                String name = "";
                // Only variables whose active flag equals on, ignoring case, become options.
                if (advSearchVariable.getActive() == null || advSearchVariable.getActive().compareToIgnoreCase("on") != 0) {
                    continue;
                }
                // A variable that is neither predefined nor found in the process map gets a null
                // name, and so does any non-predefined variable while no process map is loaded.
                if (!hmNameProcVar.containsKey(sVariableId) && mapProcessVariable != null) {
                    name = (String) mapProcessVariable.get(sVariableId);
                } else {
                    name = hmNameProcVar.get(sVariableId);
                }

                ListValue value = buildValue(sVariableId, name);
                values.add(value);
            }

        } catch (Exception e) {
            // Catching here keeps construction from failing, and the options already added stay in
            // the list.
            log.error(e.getMessage(), e);
        }
        return values;
    }

    /**
     * Finds the package that holds the process definition, then maps each data field id to its
     * name; a later data field with a repeated id overwrites the earlier one.
     */
    public Map<String, Object> getProcessVariableIdNameMap(String sProcessDefId) throws Exception {
        org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager()
                .getPackageByProcessDefinitionId(sProcessDefId);
        WorkflowProcess wp = pack.getWorkflowProcess(sProcessDefId);

        Map<String, Object> processVariableIdNameMap = new HashMap<String, Object>();
        DataFields dataFields = wp.getDataFields();
        for (int no = 0; no < dataFields.size(); no++) {
            DataField dataField = (DataField) dataFields.get(no);
            processVariableIdNameMap.put(dataField.getId(), dataField.getName());
        }

        return processVariableIdNameMap;
    }

    /**
     * Only procStateSelect and taskStateSelect get child options: six fixed state codes whose
     * labels come from message keys with a process. or task. prefix. For example, taskStateSelect
     * with closed.completed looks up task.closed.completed.
     */
    private ListValue buildValue(String variableId, String name) {
        ListValue value = new ListValue(variableId, name);
        if ("procStateSelect".equals(variableId) || "taskStateSelect".equals(variableId)) {
            String prefix = "process.";
            if ("taskStateSelect".equals(variableId)) {
                prefix = "task.";
            }
            List<ListValue> states = new ArrayList<>();
            states.add(new ListValue("open.running", MessageHelper.getMessage(prefix + "open.running")));
            states.add(new ListValue("open.not_running.not_started",
                    MessageHelper.getMessage(prefix + "open.not_running.not_started")));
            states.add(new ListValue("open.not_running.suspended",
                    MessageHelper.getMessage(prefix + "open.not_running.suspended")));
            states.add(new ListValue("closed.completed", MessageHelper.getMessage(prefix + "closed.completed")));
            states.add(new ListValue("closed.terminated", MessageHelper.getMessage(prefix + "closed.terminated")));
            states.add(new ListValue("closed.aborted", MessageHelper.getMessage(prefix + "closed.aborted")));
            value.setValues(states);
        }
        return value;
    }

}
