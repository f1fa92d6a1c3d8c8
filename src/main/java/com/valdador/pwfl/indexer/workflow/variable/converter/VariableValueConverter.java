/*
 * Builds the ProcessVariables of a process or an activity for indexing. Each target has two
 * variants: one works from the live workflow object, and the other works from database meta rows
 * plus a list of variable meta rows that the caller has already loaded.
 */
package com.valdador.pwfl.indexer.workflow.variable.converter;

import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.activities.ActivityMeta;
import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.pwfl.indexer.workflow.variable.finder.model.ProcessVariables;
import com.valdador.pwfl.workflow.activity.Activity;

import java.util.List;

public interface VariableValueConverter {

    ProcessVariables buildProcessVariableValues(com.valdador.pwfl.workflow.process.Process process);

    ProcessVariables buildProcessVariableValuesFromMeta(ProcessMeta process, List<ProcessDataMeta> variablesMeta);

    ProcessVariables buildActivityVariableValues(Activity activity);

    ProcessVariables buildActivityVariableValuesFromMeta(ProcessMeta processMeta, ActivityMeta activityMeta, List<ActivityDataMeta> variablesMeta);
}
