/*
 * Shark tool agent that runs a custom application for one activity assignment. invokeApplication
 * activates the application and function contexts and reads the application's declaration from the
 * tool's extended attributes. It then builds the activity's variables and hands both to
 * ApplicationEvaluator. Next it checks the lengths of string values due to be written back and
 * synchronizes them within the Shark transaction, deactivating both contexts on every path. The
 * evaluator's resolved parameters are kept in a field, so resolveInputParameters returns them only
 * after invokeApplication has run.
 */
package com.valdador.pwfl.workflow.application;

import com.google.gson.JsonObject;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.core.function.FunctionContext;
import com.valdador.pwfl.database.length.ColumnLengthUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.application.declaration.ApplicationDeclaration;
import com.valdador.pwfl.workflow.application.declaration.ApplicationReader;
import com.valdador.pwfl.workflow.application.validation.VariableMaximumLengthExceededException;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.api.internal.toolagent.ApplicationBusy;
import org.enhydra.shark.api.internal.toolagent.ApplicationNotDefined;
import org.enhydra.shark.api.internal.toolagent.ApplicationNotStarted;
import org.enhydra.shark.api.internal.toolagent.ToolAgentGeneralException;
import org.enhydra.shark.toolagent.AbstractToolAgent;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Custom application agent - allows to invoke custom applications.
 *
 */
public class ApplicationToolAgent extends AbstractToolAgent {

    /**
     * Names of the extended attributes on the tool definition that getJson reads the declaration
     * parts from.
     */
    private static final String PARAMETERS_ATTRIBUTE = "PARAMETERS";
    private static final String CONDITION_ATTRIBUTE = "CONDITION";
    private static final String ERROR_HANDLER_ATTRIBUTE = "ERROR_HANDLER";
    private static final String INACTIVE_ATTRIBUTE = "INACTIVE";
    private static final String CUSTOM_DESCRIPTION_ATTRIBUTE = "CUSTOM_DESCRIPTION";

    private final ApplicationReader reader;
    private final ApplicationEvaluator applicationEvaluator;
    private final VariableFactory variableFactory;
    /**
     * Written by each successful evaluator call and read by resolveInputParameters. It is null
     * before the first call, and it keeps the previous value when a call throws before the
     * assignment.
     */
    private Parameters resolvedInputParameters;

    /**
     * Collaborators are fetched from the Spring context at construction, so that context must
     * already be running when the agent is created.
     */
    public ApplicationToolAgent() {
        this.reader = SpringContext.getBean(ApplicationReader.class);
        this.applicationEvaluator = SpringContext.getBean(ApplicationEvaluator.class);
        this.variableFactory = SpringContext.getBean(VariableFactory.class);
    }

    @Override
    public void invokeApplication(SharkTransaction t, long handle, String applicationName, String processId, String assId,
                                  AppParameter[] parameters, Integer appMode) throws ApplicationNotStarted,
        ApplicationNotDefined, ApplicationBusy, ToolAgentGeneralException {
        // appTool, appName, status and cus used below are inherited fields. appTool is also read
        // by getJson.
        super.invokeApplication(t, handle, applicationName, processId, assId, parameters, appMode);
        String activityId = SharkUtilities.getAssignmentActivityId(assId);
        // Activated before the try, so the finally block deactivates it on every path, including a
        // failure while resolving the definition ids.
        ApplicationContext.activate(processId, activityId);
        try {
            String processDefId = SharkFunctions.tryGetProcessDefId(t, processId);
            FunctionContext.activate(XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId), processDefId, processId,
                SharkFunctions.tryGetActivityDefId(t, processId, activityId), activityId);
            // status is 0 while the application runs, 4 after synchronize completes, and -1 when
            // any step throws.
            status = 0;
            String parametersJson = getJson(PARAMETERS_ATTRIBUTE);
            String conditionJson = getJson(CONDITION_ATTRIBUTE);
            String errorHandlerJson = getJson(ERROR_HANDLER_ATTRIBUTE);
            String customDescription = getJson(CUSTOM_DESCRIPTION_ATTRIBUTE);
            // A missing INACTIVE attribute yields "{}", which Boolean.parseBoolean turns into
            // false, so the application counts as active.
            boolean inactive = Boolean.parseBoolean(getJson(INACTIVE_ATTRIBUTE));

            ApplicationDeclaration application = reader.readApplication(appTool.getId(), parametersJson, conditionJson, errorHandlerJson, inactive, customDescription);
            ActivityContextMap activityContextMap = getActivityContextMap(processId, activityId);

            // The evaluator returns null parameters for, e.g., an inactive declaration.
            resolvedInputParameters = applicationEvaluator.call(application, activityContextMap).getResolvedInputParameters();

            // Validation runs before synchronize, so an over-long value aborts the call before any
            // value is written back.
            validateValues(activityContextMap.getValuesToSynchronize(), processId, activityContextMap);
            activityContextMap.synchronize(t);

            status = 4;
        } catch (Exception ex) {
            // Any failure, validation included, is logged, sets status to -1 and is rethrown
            // wrapped in ToolAgentGeneralException.
            cus.error("ApplicationToolAgent - application[" + appName + "] terminated incorrectly: " + ex);
            status = -1;
            throw new ToolAgentGeneralException(ex);
        } finally {
            ApplicationContext.deactivate();
            FunctionContext.deactivate();
        }
    }

    @Override
    public Parameters resolveInputParameters() {
        return resolvedInputParameters;
    }

    /**
     * Returns the value of the first extended attribute with the given name. When the tool has no
     * such attribute, it returns "{}", the string form of an empty Gson JsonObject.
     */
    private String getJson(String extendedAttributeName) {
        ExtendedAttributes attributes = appTool.getExtendedAttributes();
        if (attributes.containsElement(extendedAttributeName)) {
            ExtendedAttribute attribute = attributes.getFirstExtendedAttributeForName(extendedAttributeName);
            return attribute.getVValue();
        }
        return new JsonObject().toString();
    }

    private ActivityContextMap getActivityContextMap(String processId, String activityId) {
        Map<String, Object> context = getActivityContext(processId, activityId);
        Map<String, Variable> variables = variableFactory.createVariables(processId, activityId, context, true);
        return new ActivityContextMap(processId, activityId, variables);
    }

    private Map<String, Object> getActivityContext(String processId, String activityId) {
        ActivityService activityService = SpringContext.getBean(ActivityService.class);
        return activityService.getActivityContext(processId, activityId);
    }

    /**
     * Only String values among those to synchronize are checked. Array variables are split on ";"
     * with limit -1, so trailing empties are kept: "a;b;" gives "a", "b" and "". When every piece
     * has at most 4_000 characters, the value passes without loading the process. Otherwise the
     * value is skipped when the process is not found or the variable is a formal parameter of its
     * workflow process. In all other cases each piece is compared with a limit looked up for the
     * process definition and variable.
     */
    private void validateValues(Map<String, Object> values, String procesId, ActivityContextMap activityContextMap) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() instanceof String) {
                Variable variable = activityContextMap.getVariable(entry.getKey());
                List<String> stringValues;
                if (variable.isArray()) {
                    String stringValue = (String) entry.getValue();
                    stringValues = Arrays.asList(stringValue.split(";", -1));
                } else {
                    stringValues = Collections.singletonList((String) entry.getValue());
                }

                boolean allDontExceed = stringValues.stream()
                    .allMatch(value -> value.length() <= 4_000);
                if (allDontExceed) {
                    continue;
                }

                ProcessService processService = SpringContext.getBean(ProcessService.class);
                com.valdador.pwfl.workflow.process.Process process = processService.getProcess(procesId, new String[]{"processDefinition"});
                if (process == null) {
                    //nie powinno wystąpić?
                    continue;
                }
                String processDefinitionId = process.getProcessDefinition()
                    .getProcessDefinitionId();

                XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
                org.enhydra.shark.xpdl.elements.Package pack = xpdlPackageManager.getPackage(process.getProcessDefinition()
                    .getPackageId());
                WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefinitionId);
                if (workflowProcess.getFormalParameter(variable.getId()) != null) {
                    continue;
                }

                // The looked-up limit can differ from the 4_000 quick check above. Values whose
                // pieces all fit within 4_000 never reach this line, so a smaller limit here is
                // not applied to them.
                int maxLength = ColumnLengthUtils.getColumnLengthFromBaseProperties(processDefinitionId, entry.getKey(), 4_000);
                for (String stringValue : stringValues) {
                    // StringUtils.length counts null as 0. The loop throws on the first piece
                    // longer than maxLength, naming the variable, its length and the limit.
                    if (StringUtils.length(stringValue) > maxLength) {
                        throw new VariableMaximumLengthExceededException("Przekroczono maksymalną długość dla zmiennej " + entry.getKey() + ". " +
                            "Zmienna miała długość " + stringValue.length() + ", a limit wynosi " + maxLength);
                    }
                }
            }
        }
    }
}
