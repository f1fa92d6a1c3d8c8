/*
 * Implements VariableValueConverter by taking the identifiers from the process, activity or meta
 * objects and passing them to VariableFinder, which builds the ProcessVariables. Each of the four
 * methods calls one finder method. The methods keep no state of their own and share only the
 * injected finder.
 */
package com.valdador.pwfl.indexer.workflow.variable.converter.impl;

import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.activities.ActivityMeta;
import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.pwfl.indexer.workflow.variable.converter.VariableValueConverter;
import com.valdador.pwfl.indexer.workflow.variable.finder.VariableFinder;
import com.valdador.pwfl.indexer.workflow.variable.finder.model.ProcessVariables;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.process.ProcessDefinition;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VariableValueConverterImpl implements VariableValueConverter {

    /**
     * Field injection; it stays null if the class is created outside Spring, and every method
     * would then fail.
     */
    @Autowired
    private VariableFinder variableFinder;

    @Override
    public ProcessVariables buildProcessVariableValues(com.valdador.pwfl.workflow.process.Process process) {
        // The package id, version and definition id come from the process definition, not from the
        // process itself, so the process must have a definition.
        ProcessDefinition processDefinition = process.getProcessDefinition();
        return variableFinder.getVariablesForProcess(
                process.getProcessId(),
                processDefinition.getPackageId(),
                processDefinition.getProcessDefinitionVersion(),
                processDefinition.getProcessDefinitionId()
        );
    }

    @Override
    public ProcessVariables buildProcessVariableValuesFromMeta(ProcessMeta process, List<ProcessDataMeta> variablesMeta) {
        // The variable meta rows are passed through unchanged, together with the same identifiers
        // that the live variant reads from the definition.
        return variableFinder.getVariablesForProcessMeta(
                process.getProcessId(),
                process.getPackageId(),
                process.getProcessDefinitionVersion(),
                process.getProcessDefinitionId(),
                variablesMeta
        );
    }

    @Override
    public ProcessVariables buildActivityVariableValues(Activity activity) {
        // Reaches the definition through the activity's parent process, which must be set.
        ProcessDefinition processDefinition = activity.getProcess().getProcessDefinition();
        // Only this variant also passes the parent process's object id, after the definition id.
        return variableFinder.getVariablesForActivity(
                activity.getProcessId(),
                activity.getActivityId(),
                processDefinition.getPackageId(),
                processDefinition.getProcessDefinitionVersion(),
                processDefinition.getProcessDefinitionId(),
                activity.getProcess().getObjectId()
        );
    }

    @Override
    public ProcessVariables buildActivityVariableValuesFromMeta(ProcessMeta processMeta, ActivityMeta activityMeta, List<ActivityDataMeta> variablesMeta) {
        // The process-level identifiers come from processMeta and only the activity id comes from
        // activityMeta, so both must describe the same process.
        return variableFinder.getVariablesForActivityMeta(
                processMeta.getProcessId(),
                activityMeta.getActivityId(),
                processMeta.getPackageId(),
                processMeta.getProcessDefinitionVersion(),
                processMeta.getProcessDefinitionId(),
                variablesMeta
        );

    }

}
