/*
 * Builds the configuration DTO for one scheduled task from its table row. It loads the task's
 * parameters through the parameter DAO and converts each one with the parameter converter. The
 * plan mode is reduced to a run-once flag, and the active flag is wrapped as an editable boolean
 * property. The parameter types decide whether the task can be exported, and that same decision
 * sets the DTO metadata's selectable and display-properties flags.
 */
package com.valdador.pwfl.configuration.converters.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksParameterDAO;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditablePropertyDataType;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTask;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskParameter;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoScheduledTaskConverter {

    public static ConfigurationDtoScheduledTask convertToDto(ScheduledTasksTable scheduledTasksTable) {
        // Each converted task costs one parameter query. The resulting list is used twice: as the
        // DTO's parameter list and for the export check below.
        List<ConfigurationDtoScheduledTaskParameter> scheduledTaskParameters = ScheduledTasksParameterDAO
                .getByTaskId(scheduledTasksTable.getId()).stream()
                .map(ConfigurationDtoScheduledTaskParametersConverter::convertToDto)
                .collect(Collectors.toList());

        ConfigurationDtoScheduledTask configurationDtoScheduledTask = new ConfigurationDtoScheduledTask(
                scheduledTasksTable.getName());

        configurationDtoScheduledTask.setDescription(scheduledTasksTable.getDescription());
        configurationDtoScheduledTask.setSaveHistory(scheduledTasksTable.getSaveHistory());
        configurationDtoScheduledTask.setClassName(scheduledTasksTable.getClass_name());
        configurationDtoScheduledTask.setMethodName(scheduledTasksTable.getMethod_name());
        configurationDtoScheduledTask.setFirstRun(scheduledTasksTable.getFirst_run());
        configurationDtoScheduledTask.getScheduledTaskParameters().setList(scheduledTaskParameters);
        configurationDtoScheduledTask.setRunOnce(scheduledTasksTable.getPlanMode() == PlanMode.RUN_ONCE);
        configurationDtoScheduledTask.setPeriodValue(scheduledTasksTable.getPeriodValue());
        // The unit name is set only when a period value exists, so a null value leaves the unit
        // null even if the row has one. A non-null value with a null unit throws.
        configurationDtoScheduledTask.setPeriodUnit(
                scheduledTasksTable.getPeriodValue() != null ? scheduledTasksTable.getPeriodUnit().name() : null);
        // toString is called on getIs_active(), so a null active flag throws; the property keeps
        // the flag's string form.
        configurationDtoScheduledTask.setActive(new ConfigurationDtoEditableProperty(
                scheduledTasksTable.getIs_active().toString(), ConfigurationDtoEditablePropertyDataType.BOOLEAN));

        // A task is exportable only if none of its parameters has the component file type. With
        // String and ComponentFile parameters the result is false, and a task with no parameters
        // gives true. A parameter with a null type throws.
        boolean canBeExported = scheduledTaskParameters.stream()
                .noneMatch(parameter -> parameter.getParameterType().equals("com.valdador.pwfl.customfile.ComponentFile"));

        configurationDtoScheduledTask.setCanBeExported(canBeExported);
        // Non-exportable tasks also get their selectable and displayProperties metadata flags
        // turned off.
        configurationDtoScheduledTask.getMetadata().setSelectable(canBeExported);
        configurationDtoScheduledTask.getMetadata().setDisplayProperties(canBeExported);
        return configurationDtoScheduledTask;
    }

}
