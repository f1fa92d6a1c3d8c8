/*
 * Maps scheduled-task parameters between table rows and DTOs with static methods, copying
 * position, type and value in both directions. The back-conversion creates new rows linked to the
 * given task, one per DTO and in list order.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskParameter;

import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoScheduledTaskParametersConverter {

    /**
     * Position, type and value are copied field for field through the DTO builder, with no
     * conversion or checks.
     */
    public static ConfigurationDtoScheduledTaskParameter convertToDto(ScheduledTasksParametersTable parametersTable) {
        return ConfigurationDtoScheduledTaskParameter.builder()
                .parameterPosition(parametersTable.getParameter_position())
                .parameterType(parametersTable.getParameter_type())
                .parameterValue(parametersTable.getParameter_value())
                .build();
    }

    /**
     * Every parameter in the list is mapped with the same task, so the rows share one owner; an
     * empty list gives an empty result.
     */
    public static List<ScheduledTasksParametersTable> toEntity(List<ConfigurationDtoScheduledTaskParameter> parameters,
                                                               ScheduledTasksTable scheduledTask) {
        return parameters.stream()
                .map(parameter -> toEntity(parameter, scheduledTask))
                .collect(Collectors.toList());
    }

    public static ScheduledTasksParametersTable toEntity(ConfigurationDtoScheduledTaskParameter parameter,
                                                          ScheduledTasksTable scheduledTask) {
        // The constructor takes type, value, position in a different order than the builder; each
        // row's stored position comes from the DTO's own position field, not from its index in the
        // list.
        return new ScheduledTasksParametersTable(scheduledTask, parameter.getParameterType(),
                parameter.getParameterValue(), parameter.getParameterPosition());
    }
}
