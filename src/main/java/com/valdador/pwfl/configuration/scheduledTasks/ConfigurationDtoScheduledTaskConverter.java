/*
 * Builds the export DTO for one scheduled task by copying its table row's scalar fields and
 * attaching three child lists, which are loaded by task id and mapped through their own
 * converters. These lists are the parameters, the user notifications and the email notifications.
 * Only the user-notification converter is an injected bean, because it needs a user lookup; the
 * parameter and email converters are called as static methods. The parameter list is read before
 * the DTO is built because it also decides whether the task can be exported.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksEmailNotificationsDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksParameterDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksUserNotificationsDAO;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditablePropertyDataType;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTask;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskEmailNotification;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskParameter;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskUserNotification;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ConfigurationDtoScheduledTaskConverter {

    @Autowired
    private ConfigurationDtoScheduledTaskUserNotificationsConverter userNotificationsConverter;

    /**
     * All three child queries and the row's getters run inside one transaction, so they see a
     * single consistent state of the task.
     */
    @Transactional
    public ConfigurationDtoScheduledTask convertToDto(ScheduledTasksTable scheduledTasksTable) {
        // Each child query is keyed by the same task id; if a task has no children of a kind, its
        // list is empty, not null.
        List<ConfigurationDtoScheduledTaskParameter> scheduledTaskParameters = ScheduledTasksParameterDAO.getByTaskId(scheduledTasksTable.getId()).stream()
                .map(ConfigurationDtoScheduledTaskParametersConverter::convertToDto).toList();
        List<ConfigurationDtoScheduledTaskUserNotification> userNotifications = ScheduledTasksUserNotificationsDAO.getByTaskId(
                scheduledTasksTable.getId()).stream().map(userNotificationsConverter::convertToDto).toList();
        List<ConfigurationDtoScheduledTaskEmailNotification> emailNotifications = ScheduledTasksEmailNotificationsDAO.getByTaskId(
                scheduledTasksTable.getId()).stream().map(ConfigurationDtoScheduledTaskEmailNotificationsConverter::convertToDto).toList();
        ConfigurationDtoScheduledTask configurationDtoScheduledTask = new ConfigurationDtoScheduledTask(scheduledTasksTable.getName());
        configurationDtoScheduledTask.setDescription(scheduledTasksTable.getDescription());
        configurationDtoScheduledTask.setStaticId(scheduledTasksTable.getStaticId());
        configurationDtoScheduledTask.setPlanMode(scheduledTasksTable.getPlanMode());
        configurationDtoScheduledTask.setSaveHistory(scheduledTasksTable.getSaveHistory());
        configurationDtoScheduledTask.setClassName(scheduledTasksTable.getClass_name());
        configurationDtoScheduledTask.setMethodName(scheduledTasksTable.getMethod_name());
        configurationDtoScheduledTask.setFirstRun(scheduledTasksTable.getFirst_run());
        configurationDtoScheduledTask.setNextRun(scheduledTasksTable.getNext_run());
        configurationDtoScheduledTask.setStartingHour(scheduledTasksTable.getStartingHour());
        configurationDtoScheduledTask.setEndingHour(scheduledTasksTable.getEndingHour());
        configurationDtoScheduledTask.setMaxWorkingMinutes(scheduledTasksTable.getMaxWorkingMinutes());
        // The list goes into the container the DTO already holds, instead of replacing that
        // container.
        configurationDtoScheduledTask.getScheduledTaskParameters().setList(scheduledTaskParameters);
        configurationDtoScheduledTask.setPeriodValue(scheduledTasksTable.getPeriodValue());
        // The unit is exported as its enum constant name, but only when a period value is present;
        // with no period value the unit stays null in the DTO.
        configurationDtoScheduledTask.setPeriodUnit(scheduledTasksTable.getPeriodValue() != null ?
                scheduledTasksTable.getPeriodUnit().name() : null);
        configurationDtoScheduledTask.setTargetHour(scheduledTasksTable.getTargetHour());
        configurationDtoScheduledTask.setTargetMinute(scheduledTasksTable.getTargetMinute());
        configurationDtoScheduledTask.setDaysFromMonthEnd(scheduledTasksTable.getDaysFromMonthEnd());
        configurationDtoScheduledTask.setCronExpression(scheduledTasksTable.getCronExpression());
        // The active flag becomes an editable property: its string form ("true" or "false") is
        // stored with the BOOLEAN data type.
        configurationDtoScheduledTask.setActive(new ConfigurationDtoEditableProperty(scheduledTasksTable.getIs_active().toString(),
                ConfigurationDtoEditablePropertyDataType.BOOLEAN));
        configurationDtoScheduledTask.getUserNameNotifications().setList(userNotifications);
        configurationDtoScheduledTask.getEmailNotifications().setList(emailNotifications);
        // A task with any parameter of the ComponentFile type is not exportable; for example,
        // parameter types [String, ComponentFile] give false, and no parameters at all give true.
        boolean canBeExported = scheduledTaskParameters.stream()
                .noneMatch(parameter -> parameter.getParameterType().equals("com.valdador.pwfl.customfile.ComponentFile"));
        configurationDtoScheduledTask.setCanBeExported(canBeExported);
        // The same flag controls whether the task can be selected and whether its properties are
        // shown, so a non-exportable task appears but can't be picked.
        configurationDtoScheduledTask.getMetadata().setSelectable(canBeExported);
        configurationDtoScheduledTask.getMetadata().setDisplayProperties(canBeExported);
        return configurationDtoScheduledTask;
    }
}
