/*
 * Builds a ScheduledTaskDeclaration for a task component and its stored task id. It loads the
 * task's parameter rows through ScheduledTasksTableDAO and parses them against the component's
 * parameter definitions with ScheduledTaskParameterParser. Any exception from parsing leaves the
 * declaration unreturned.
 */
package com.valdador.pwfl.administration.scheduledtask.declaration;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTaskReader {

    @Autowired
    private ScheduledTaskParameterParser scheduledTaskParameterParser;

    /**
     * The declaration is created first, because addParameters reads the component and id back from
     * it.
     */
    public ScheduledTaskDeclaration readScheduledTask(ScheduledTask taskComponent, Long scheduledTaskId) {
        ScheduledTaskDeclaration declaration = new ScheduledTaskDeclaration(taskComponent, scheduledTaskId);

        addParameters(declaration);

        return declaration;
    }

    private void addParameters(ScheduledTaskDeclaration taskDeclaration) {
        ScheduledTask taskComponent = taskDeclaration.getTaskComponent();
        Long scheduledTaskId = taskDeclaration.getScheduledTaskId();

        // Static DAO call that fetches the task together with its parameter rows for this id.
        ScheduledTasksTable tableTask = ScheduledTasksTableDAO.getWithParameters(scheduledTaskId);
        List<ScheduledTasksParametersTable> tableParameters = tableTask.getScheduled_tasks_parameters();
        List<ParameterDefinition<?>> componentParameters = taskComponent.getParameters();

        Map<String, ParameterDeclaration> parsedParameters =
                scheduledTaskParameterParser.getParsed(tableParameters, componentParameters);

        // The parser returns a HashMap, so parameters are added in no defined order.
        for (Map.Entry<String, ParameterDeclaration> parameterEntry : parsedParameters.entrySet()) {
            String id = parameterEntry.getKey();
            ParameterDeclaration paramDeclaration = parameterEntry.getValue();

            taskDeclaration.addParameter(id, paramDeclaration);
        }
    }

}
