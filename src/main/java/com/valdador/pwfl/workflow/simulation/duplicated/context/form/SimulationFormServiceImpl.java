/*
 * Serves the simulation's form, activity-details and process-history pages by reading the
 * simulation engine and setting plain request attributes. All reads run inside a Shark transaction
 * opened by the transaction wrapper. The form and details entry points share one path: the
 * activity is fetched, its name and state are set, and buildForm turns the activity definition
 * plus the process context into a JSON string stored as valdadorForm. The history path lists every
 * activity of the process with its key, name and state. Any failure inside the transaction is
 * rethrown as SimulationException naming the process or activity.
 */
package com.valdador.pwfl.workflow.simulation.duplicated.context.form;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.valdador.pwfl.workflow.simulation.duplicated.context.activity.SimulationActivityService;
import com.valdador.pwfl.workflow.simulation.duplicated.exception.SimulationException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fills the requests of the simulation pages from the simulation's own engine and XPDL package.
 * The form of an activity is read from the activity's definition as the system's form service reads
 * it (VariableToProcess_* attributes: the variable id on the first line, _VIEW read-only, _HIDDEN
 * hidden; ACTION_ACCEPT_BUTTON attributes: the actionName line), with the current values of its
 * variables. Only JDK types (strings, lists, maps) go into the request: the pages are rendered by the
 * system, outside the simulation's class loader.
 */
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class SimulationFormServiceImpl implements SimulationFormService {

    private final TransactionWrapper transactionWrapper;
    private final SimulationActivityService activityService;
    /**
     * One mapper per service instance, used only to serialize the form map.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    static {
        // Loading the class outside a simulation class loader fails, so this service cannot exist
        // in the system's own context.
        SimulationUtils.assertIsInSimulation();
    }

    @Override
    public void decorateRequestWithForm(HttpServletRequest request, String processInstanceId, String activityId) {
        decorateWithActivity(request, processInstanceId, activityId);
    }

    @Override
    public void decorateRequestWithActivityDetails(HttpServletRequest request, String processId, String activityId) {
        // Details pages get exactly the same attributes as form pages.
        decorateWithActivity(request, processId, activityId);
    }

    @Override
    public void decorateRequestWithProcessHistory(HttpServletRequest request, String processId) {
        // The cast fixes the lambda's type as SharkRunnable, which receives the open transaction
        // st.
        transactionWrapper.doInSharkTransaction((TransactionWrapper.SharkRunnable) st -> {
            try {
                WfProcess process = SharkFunctions.getWfProcess(st, processId);
                // The predicate accepts every state, so open and closed activities are all listed.
                // Each row is a LinkedHashMap, so its keys keep the order activityId, name, state.
                List<Map<String, String>> activities = activityService.streamActivitiesByState(st, process, state -> true)
                        .map(activity -> Sneaky.throwing(() -> {
                            Map<String, String> row = new LinkedHashMap<>();
                            row.put("activityId", activity.key(st));
                            row.put("name", activity.name(st));
                            row.put("state", activity.state(st));
                            return row;
                        }))
                        .collect(Collectors.toCollection(ArrayList::new));
                request.setAttribute("processId", processId);
                request.setAttribute("processName", process.name(st));
                request.setAttribute("activities", activities);
            } catch (Exception e) {
                throw new SimulationException(String.format("Failed to read history of process [%s]", processId), e);
            }
        });
    }

    private void decorateWithActivity(HttpServletRequest request, String processId, String activityId) {
        transactionWrapper.doInSharkTransaction((TransactionWrapper.SharkRunnable) st -> {
            try {
                // The activity is looked up by process id and activity id through the engine's
                // execution administration.
                WfActivity activity = SharkUtils.getExecutionAdministration().getActivity(st, processId, activityId);
                request.setAttribute("processId", processId);
                request.setAttribute("activityId", activityId);
                request.setAttribute("activityName", activity.name(st));
                request.setAttribute("activityState", activity.state(st));
                // process_context supplies the current variable values that buildForm reports
                // under values.
                request.setAttribute("valdadorForm", buildForm(st, processId, activityId, activity.process_context(st)));
            } catch (Exception e) {
                throw new SimulationException(String.format("Failed to read form of activity [%s]", activityId), e);
            }
        });
    }

    private String buildForm(SharkTransaction st, String processId, String activityId, Map<String, Object> context) throws Exception {
        // The package is resolved from the running process, and the workflow process is taken from
        // it by the process's definition id.
        WorkflowProcess wp = XpdlPackageManager.getInstance().getPackageByProcessId(st, processId)
                .getWorkflowProcess(SharkFunctions.getProcessDefId(st, processId));
        Activity act = wp.getActivity(SharkFunctions.getActivityDefId(st, processId, activityId));
        List<Map<String, Object>> fields = new ArrayList<>();
        List<String> buttons = new ArrayList<>();
        Map<String, Object> values = new LinkedHashMap<>();
        ExtendedAttributes eas = act.getExtendedAttributes();
        for (int i = 0; i < eas.size(); i++) {
            ExtendedAttribute attr = (ExtendedAttribute) eas.get(i);
            if (attr.getName().startsWith("VariableToProcess")) {
                // Only the first line of the attribute value is the variable id, so a value of
                // amount followed by further lines gives amount.
                String varId = attr.getVValue().split("\n")[0];
                DataField df = wp.getDataField(varId);
                Map<String, Object> field = new LinkedHashMap<>();
                field.put("variableId", varId);
                // Falls back to the id when the process has no data field with that id.
                field.put("variableName", df != null ? df.getName() : varId);
                // Names are compared exactly: only _VIEW marks a field read-only and only _HIDDEN
                // marks it hidden. Any other name starting with VariableToProcess gives an
                // editable, visible field.
                field.put("readOnly", attr.getName().equals("VariableToProcess_VIEW"));
                field.put("hidden", attr.getName().equals("VariableToProcess_HIDDEN"));
                fields.add(field);
                // values is keyed by variable id, so a variable listed twice appears twice in
                // fields but once in values. A null context leaves every value null.
                values.put(varId, context != null ? context.get(varId) : null);
            } else if (attr.getName().startsWith("ACTION_ACCEPT_BUTTON")) {
                for (String line : attr.getVValue().split("\n")) {
                    if (line.startsWith("actionName")) {
                        // Takes the text between the first and second '=', so actionName=Accept
                        // gives Accept.
                        buttons.add(line.split("=")[1]);
                    }
                }
            }
        }
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("activityDefinitionId", act.getId());
        form.put("fields", fields);
        form.put("buttons", buttons);
        // Produces processId, activityId, form (holding activityDefinitionId, fields and buttons)
        // and values, with keys in insertion order.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("processId", processId);
        json.put("activityId", activityId);
        json.put("form", form);
        json.put("values", values);
        return mapper.writeValueAsString(json);
    }
}
