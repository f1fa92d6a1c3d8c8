/*
 * Builds a ProcessDetails summary for each workflow process in a package: participant ids, a
 * variable count, typed variable definitions, the ids of referenced subflows and activity ids. The
 * private helpers each read one part of the process, and getAllProcessDetails combines their
 * results.
 */
package com.valdador.pwfl.xpdl;

import com.valdador.pwfl.workflow.variable.type.VariableType;
import com.valdador.pwfl.xpdl.packages.ActivityDetails;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;
import com.valdador.pwfl.xpdl.packages.VariableDefinitionValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Implementation;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

class XmlInterfaceHelper {


    /**
     * Yields one entry per process, in the package's process order; an empty package gives an
     * empty list.
     */
    public List<ProcessDetails> getAllProcessDetails(org.enhydra.shark.xpdl.elements.Package pack) {
        List<WorkflowProcess> processes = pack.getWorkflowProcesses().toElements();
        return processes.stream().map(process -> {
            Set<String> participantIds = prepareParticipantIds(process);
            Map<String, Object> variables = process.getAllVariables();
            // Counts every entry of the variables map, while the definitions below keep only
            // DataField values, so with three entries of which one is not a DataField the size is
            // 3 but only two definitions are built.
            long variablesSize = variables.size();
            List<VariableDefinitionValue> variableDefinitions = prepareVariableDefinitionsList(variables);
            Set<String> subflowIds = prepareSubflowIds(process);
            List<ActivityDetails> activityDetails = prepareActivityDetails(process);
            return new ProcessDetails(
                    process.getId(),
                    participantIds,
                    variablesSize,
                    variableDefinitions,
                    subflowIds,
                    activityDetails
            );
        }).collect(Collectors.toList());
    }

    private Set<String> prepareParticipantIds(WorkflowProcess process) {
        List<Participant> participants = process.getParticipants().toElements();
        // Collected into a set, so repeated ids collapse and order is not kept.
        return participants.stream().map(XMLCollectionElement::getId).collect(Collectors.toSet());
    }

    private List<VariableDefinitionValue> prepareVariableDefinitionsList(Map<String, Object> variables) {
        return variables.entrySet().stream()
                .filter(entry -> entry.getValue() instanceof DataField)
                .map(entry -> {
                    String variableId = entry.getKey();
                    DataField dataField = (DataField) entry.getValue();
                    VariableType type = VariableType.getVariableType(dataField);
                    boolean isArray = false;
                    // Only the first ARRAY attribute is consulted; parseBoolean returns true only
                    // for "true" in any case, so "TRUE" gives true while "yes", an empty value or
                    // a missing attribute gives false.
                    ExtendedAttribute extendedAttribute = dataField.getExtendedAttributes().getFirstExtendedAttributeForName("ARRAY");
                    if (Objects.nonNull(extendedAttribute)) {
                        isArray = Boolean.parseBoolean(extendedAttribute.getVValue());
                    }
                    return new VariableDefinitionValue(variableId, type, isArray);
                })
                .collect(Collectors.toList());
    }

    private Set<String> prepareSubflowIds(WorkflowProcess process) {
        Set<String> subflowIds = new HashSet<>();
        Activities activities = process.getActivities();
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = (Activity) activities.get(i);
            int activityType = activity.getActivityType();
            // subflow activity
            if (activityType == 3) {
                @SuppressWarnings("deprecation") Implementation implementation = activity.getActivityTypes().getImplementation();
                // The set keeps one id even when several activities reference the same subflow.
                subflowIds.add(implementation.getImplementationTypes().getSubFlow().getId());
            }
        }
        return subflowIds;
    }

    private List<ActivityDetails> prepareActivityDetails(WorkflowProcess process) {
        List<ActivityDetails> activityDetailsList = new ArrayList<>();
        Activities activities = process.getActivities();
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = (Activity) activities.get(i);
            // Only the activity id is recorded, in the process's activity order.
            ActivityDetails activityDetails = new ActivityDetails(activity.getId());
            activityDetailsList.add(activityDetails);
        }
        return activityDetailsList;
    }
}
