package com.valdador.pwfl.indexer.workflow.variable.finder;

import com.talrarex.database.workflow.WorkflowDataMeta;
import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.indexer.workflow.finder.WorkflowIndexingMetaFinder;
import com.valdador.pwfl.indexer.workflow.variable.definition.VariableDefinitionsResolver;
import com.valdador.pwfl.indexer.workflow.variable.finder.model.ProcessVariables;
import com.valdador.pwfl.indexer.workflow.variable.finder.model.VariableTypeMeta;
import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.xpdl.packages.VariableDefinitionValue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finder for workflow variables
 */
@Service
@Transactional
public class VariableFinder {

    @Autowired
    private VariableDefinitionsResolver variableDefinitionsResolver;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private VariableTypeResolver variableTypeResolver;

    @Autowired
    private WorkflowIndexingMetaFinder workflowIndexingMetaFinder;

    /**
     * Find the headers (non-array) and array values of variables for a specific process (live, based on process id)
     *
     * @param processId         id of the process
     * @param packageId         id of the package
     * @param packageVersion    version of the package
     * @param processDefId      id of the workflow process definition in XPDL file
     * @return  a wrapper for process variables - a model containing headers and defined arrays
     */
    public ProcessVariables getVariablesForProcess(String processId, String packageId, Long packageVersion, String processDefId) {
        List<VariableDefinitionValue> cachedVariableDefinitions = variableDefinitionsResolver.getDefinitions(packageId, packageVersion, processDefId);
        Map<String, Object> processContext;
        try {
            // A failing context lookup is treated as no data, which leads to empty headers and
            // arrays instead of an exception.
            processContext = processService.getProcessContext(processId);
        } catch (ServiceException e) {
            processContext = Collections.emptyMap();
        }

        // The package is looked up with the version as a string, and getWorkflowProcess returns
        // the definition used to check data field types.
        Package pack = XpdlPackageManager.getInstance().getPackage(packageId, packageVersion.toString());
        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);

        return new ProcessVariables(
                collectHeaderVariables(cachedVariableDefinitions, processContext, false,
                        workflowProcess, processId, null),
                collectArrayVariables(cachedVariableDefinitions, processContext, false,
                        workflowProcess, processId, null)
        );
    }

    /**
     * Find the headers (non-array) and array values of variables for a specific process (from process data meta)
     *
     * @param processId             id of the process
     * @param packageId             id of the package
     * @param packageVersion        version of the package
     * @param processDefId          id of the workflow process definition in XPDL file
     * @param processDataMetas      list of process data meta
     * @return a wrapper for process variables - a model containing headers and defined arrays
     */
    public ProcessVariables getVariablesForProcessMeta(String processId, String packageId, String packageVersion, String processDefId, List<ProcessDataMeta> processDataMetas) {
        // The version arrives as a string here and must parse as a Long, otherwise
        // NumberFormatException is thrown.
        List<VariableDefinitionValue> cachedVariableDefinitions = variableDefinitionsResolver.getDefinitions(packageId, Long.valueOf(packageVersion), processDefId);
        Map<String, Object> processContext = new HashMap<>();

        // If two metas share a variable definition id, the later one replaces the earlier in the
        // context map.
        processDataMetas.forEach(processDataMeta -> {
            processContext.put(processDataMeta.getVariableDefinitionId(), processDataMeta);
        });

        Package pack = XpdlPackageManager.getInstance().getPackage(packageId, packageVersion);
        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);

        return new ProcessVariables(
                collectHeaderVariables(cachedVariableDefinitions, processContext, true,
                        workflowProcess, processId, null),
                collectArrayVariables(cachedVariableDefinitions, processContext, true,
                        workflowProcess, processId, null)
        );
    }

    /**
     * Find the headers (non-array) and array values of variables for a specific activity (live, based on activity context)
     *
     * @param processId         id of the process
     * @param activityId        id of the activity
     * @param packageId         id of the package
     * @param packageVersion    version of the package
     * @param processDefId      id of the workflow process definition in XPDL file
     * @param processObjectId   process id from process table
     * @return  a wrapper for process variables - a model containing headers and defined arrays
     */
    public ProcessVariables getVariablesForActivity(String processId, String activityId, String packageId, Long packageVersion, String processDefId, Long processObjectId) {
        List<VariableDefinitionValue> cachedVariableDefinitions = variableDefinitionsResolver.getDefinitions(packageId, packageVersion, processDefId);
        Map<String, Object> activityContext;
        try {
            activityContext = activityService.getActivityContext(processId, activityId);

            // An empty activity context falls back to earlier activities, in the order returned,
            // until one has data fields; if none does, the context stays empty.
            if (activityContext.isEmpty()) {
                // At this point, the activity datafields are empty
                // Use the context of the first previous activity with non-empty datafields
                List<String> previousActivitiesIds = workflowIndexingMetaFinder.getPreviousActivitiesIds(processObjectId);

                for (String previousActivityId : previousActivitiesIds) {
                    activityContext = activityService.getActivityContext(processId, previousActivityId);
                    if (!activityContext.isEmpty()) {
                        break;
                    }
                }
            }
        } catch (ServiceException e) {
            // A service failure, even during the fallback search, drops any context already found
            // and yields empty results.
            activityContext = Collections.emptyMap();
        }

        Package pack = XpdlPackageManager.getInstance().getPackage(packageId, packageVersion.toString());
        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);

        return new ProcessVariables(
                collectHeaderVariables(cachedVariableDefinitions, activityContext, false,
                        workflowProcess, processId, activityId),
                collectArrayVariables(cachedVariableDefinitions, activityContext, false,
                        workflowProcess, processId, activityId)
        );
    }

    /**
     * Find the headers (non-array) and array values of variables for a specific activity (from activity data meta)
     *
     * @param processId             id of the process
     * @param activityId            id of the activity
     * @param packageId             id of the package
     * @param packageVersion        version of the package
     * @param processDefId          id of the workflow process definition in XPDL file
     * @param activityDataMetas     list of activity data meta
     * @return a wrapper for process variables - a model containing headers and defined arrays
     */
    public ProcessVariables getVariablesForActivityMeta(String processId, String activityId, String packageId, String packageVersion, String processDefId, List<ActivityDataMeta> activityDataMetas) {
        List<VariableDefinitionValue> cachedVariableDefinitions = variableDefinitionsResolver.getDefinitions(packageId, Long.valueOf(packageVersion), processDefId);
        Map<String, Object> activityContext = new HashMap<>();

        activityDataMetas.forEach(activityDataMeta -> {
            activityContext.put(activityDataMeta.getVariableDefinitionId(), activityDataMeta);
        });

        Package pack = XpdlPackageManager.getInstance().getPackage(packageId, packageVersion);
        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);
        return new ProcessVariables(
                collectHeaderVariables(cachedVariableDefinitions, activityContext, true,
                        workflowProcess, processId, activityId),
                collectArrayVariables(cachedVariableDefinitions, activityContext, true,
                        workflowProcess, processId, activityId)
        );
    }

    private Map<String, ValueModel> collectHeaderVariables(List<VariableDefinitionValue> cachedVariableDefinitions, Map<String, Object> processContext, boolean fromMeta, WorkflowProcess workflowProcess, String processId, String activityId) {
        // With no definitions or an empty context, no headers are produced at all, rather than
        // headers with null values.
        if (cachedVariableDefinitions.isEmpty() || processContext.isEmpty()) {
            return Collections.emptyMap();
        }

        if (fromMeta) {
            // From meta, a header must also have a matching XPDL data field that is not an array
            // type, keeping headers disjoint from the array set built in collectArrayVariables.
            return cachedVariableDefinitions.stream()
                    .filter(cachedVariable -> {
                        DataField dataField = workflowProcess.getDataField(cachedVariable.getId());
                        return !cachedVariable.isArray() && dataField != null && !variableTypeResolver.isArrayType(dataField);
                    })
                    .collect(Collectors.toMap(VariableDefinitionValue::getId, cachedVariable -> {
                        // Meta contexts hold WorkflowDataMeta values keyed by variable definition
                        // id, so this cast holds only when fromMeta is true.
                        WorkflowDataMeta workflowDataMeta = (WorkflowDataMeta) processContext.get(cachedVariable.getId());
                        VariableTypeMeta variableTypeMeta = VariableTypeMeta.fromVariableType(cachedVariable.getType());
                        Object valueObject = null;
                        if (workflowDataMeta != null && variableTypeMeta.getWorkflowDataColumn() != null) {
                            // The typed column for the variable's type is tried first; the
                            // serialized value is a fallback only when that column is null.
                            valueObject = variableTypeMeta.getWorkflowDataColumn().getValueFromMeta(workflowDataMeta);
                            if (valueObject == null && workflowDataMeta.getVariableValue() != null) {
                                try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(workflowDataMeta.getVariableValue()))) {
                                    // Deserialized objects are reduced to their string form, so
                                    // the typed value is lost and ValueModel receives a String.
                                    valueObject = String.valueOf(ois.readObject());
                                } catch (Exception e) {
                                    valueObject = null;
                                }
                            }
                        }
                        return ValueModel.fromValue(valueObject, cachedVariable.getType(), processId, activityId, cachedVariable.getId());
                    }));
        } else {
            // Live contexts are not checked against XPDL data fields here, so a variable missing
            // from the process definition still produces a header.
            return cachedVariableDefinitions.stream()
                    .filter(cachedVariable -> !cachedVariable.isArray())
                    .collect(Collectors.toMap(VariableDefinitionValue::getId, cachedVariable -> {
                        return ValueModel.fromValue(processContext.get(cachedVariable.getId()), cachedVariable.getType(), processId, activityId, cachedVariable.getId());
                    }));
        }
    }

    private List<Map<String, ValueModel>> collectArrayVariables(List<VariableDefinitionValue> cachedVariableDefinitions, Map<String, Object> context, boolean fromMeta, WorkflowProcess workflowProcess, String processId, String activityId) {
        // An empty context gives no rows even when array definitions exist.
        if (cachedVariableDefinitions.isEmpty() || context.isEmpty()) {
            return Collections.emptyList();
        }

        // A variable counts as an array if its definition says so or if its XPDL data field has an
        // array type, even when the definition flag is false.
        List<VariableDefinitionValue> cachedArrayDefinitions = cachedVariableDefinitions.stream()
                .filter(cachedVariable -> {
                    if (cachedVariable.isArray()) {
                        return true;
                    }
                    DataField dataField = workflowProcess.getDataField(cachedVariable.getId());
                    return dataField != null && variableTypeResolver.isArrayType(dataField);
                })
                .collect(Collectors.toList());

        Map<String, List<ValueModel>> contextValueModelMap = new HashMap<>();
        AtomicInteger numberOfRows = new AtomicInteger(0);

        cachedArrayDefinitions.forEach(cachedArrayDefinition -> {
            List<String> valuesArray;
            if (fromMeta) {
                WorkflowDataMeta workflowDataMeta = (WorkflowDataMeta) context.get(cachedArrayDefinition.getId());
                String arrayValue = workflowDataMeta != null ? StringUtils.defaultString(workflowDataMeta.getVariableValueVChar()) : "";
                // When the varchar column is empty, the serialized byte column is read instead and
                // its object converted with String.valueOf before splitting.
                if (StringUtils.isEmpty(arrayValue) && workflowDataMeta != null && workflowDataMeta.getVariableValue() != null) {
                    try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(workflowDataMeta.getVariableValue()))) {
                        arrayValue = String.valueOf(ois.readObject());
                    } catch (Exception e) {
                        // A value that fails to deserialize is treated as empty, giving a single
                        // empty cell rather than aborting the whole collection.
                        arrayValue = "";
                    }
                }
                // The -1 limit keeps trailing empty strings, so "a;;" yields three cells and a
                // trailing empty cell still counts towards the row count.
                valuesArray = new LinkedList<>(Arrays.asList(arrayValue.split(";", -1)));
            } else {
                Object arrayValue = context.get(cachedArrayDefinition.getId());
                if (!(arrayValue instanceof String)) {
                    arrayValue = "";
                }
                // Any non-string context value, including null, becomes "" and splits into one
                // empty cell, so each array definition yields at least one row.
                valuesArray = new LinkedList<>(Arrays.asList(((String) arrayValue).split(";", -1)));
            }
            // The row count is the longest array; shorter arrays leave their missing cells absent
            // from the row maps rather than filled with nulls.
            numberOfRows.set(Math.max(valuesArray.size(), numberOfRows.get()));
            contextValueModelMap.put(cachedArrayDefinition.getId(), valuesArray.stream()
                    .map(value -> ValueModel.fromValue(value, cachedArrayDefinition.getType(), processId, activityId, cachedArrayDefinition.getId()))
                    .collect(Collectors.toList()));
        });

        List<Map<String, ValueModel>> resultList = new ArrayList<>();
        for (int rowNumber = 0; rowNumber < numberOfRows.get(); ++rowNumber) {
            Map<String, ValueModel> resultListRow = new HashMap<>();
            int finalRowNumber = rowNumber;
            contextValueModelMap.forEach((key, value) -> {
                // Rows beyond a shorter array's length omit that variable's key entirely, e.g.
                // arrays of 3 and 1 values give row maps of sizes 2, 1, 1.
                if (finalRowNumber < value.size()) {
                    resultListRow.put(key, value.get(finalRowNumber));
                }
            });
            resultList.add(resultListRow);
        }

        return resultList;
    }

}
