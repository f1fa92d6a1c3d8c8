/*
 * Maps scheduled task parameters between the table entity and the builder-made DTO, copying
 * position, type and value. Converting back needs the owning task entity, which is attached to
 * each produced row, so the list version gives every parameter the same parent.
 */
package com.valdador.pwfl.configuration.converters.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskParameter;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoScheduledTaskParametersConverter {

    public static ConfigurationDtoScheduledTaskParameter convertToDto(ScheduledTasksParametersTable parametersTable) {
        return ConfigurationDtoScheduledTaskParameter.builder()
            .parameterPosition(parametersTable.getParameter_position())
            .parameterType(parametersTable.getParameter_type())
            .parameterValue(parametersTable.getParameter_value())
            .build();
    }

    /**
     * Keeps the order of the DTO list; an empty list yields an empty list.
     */
    public static List<ScheduledTasksParametersTable> toEntity(List<ConfigurationDtoScheduledTaskParameter> parameters, ScheduledTasksTable scheduledTask) {
        return parameters.stream()
            .map(parameter -> ConfigurationDtoScheduledTaskParametersConverter.toEntity(parameter, scheduledTask))
            .collect(Collectors.toList());
    }

    /**
     * The entity constructor takes the task, type, value and position in that order, unlike the
     * builder's position, type, value order. Keep the argument order intact when editing.
     */
    public static ScheduledTasksParametersTable toEntity(ConfigurationDtoScheduledTaskParameter parameter, ScheduledTasksTable scheduledTask) {
        return new ScheduledTasksParametersTable(
            scheduledTask,
            parameter.getParameterType(),
            parameter.getParameterValue(),
            parameter.getParameterPosition()
        );
    }

}
