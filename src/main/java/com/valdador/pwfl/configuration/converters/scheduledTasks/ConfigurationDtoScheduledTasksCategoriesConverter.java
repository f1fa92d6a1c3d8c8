/*
 * Builds category DTOs for scheduled tasks, each holding its tasks as converted by the task
 * converter. A category with an id gets the tasks stored under that id, while one without an id
 * collects the tasks assigned to no category. The list method drops categories whose
 * getOnlySelectedElements() result is empty and sorts the rest by name, ascending.
 */
package com.valdador.pwfl.configuration.converters.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTask;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskCategory;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoScheduledTasksCategoriesConverter {

    public static List<ConfigurationDtoScheduledTaskCategory> convertToDto(List<ScheduledTaskCategory> scheduledTaskCategories) {
        return scheduledTaskCategories
                .stream()
                .map(ConfigurationDtoScheduledTasksCategoriesConverter::convertToDto)
                .filter(configurationDtoScheduledTaskCategory -> !configurationDtoScheduledTaskCategory.getOnlySelectedElements().isEmpty())
                .sorted(DtoComparator.of(ConfigurationDtoScheduledTaskCategory.class, "name", SortDirection.ASC))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoScheduledTaskCategory convertToDto(ScheduledTaskCategory scheduledTaskCategory) {
        List<ConfigurationDtoScheduledTask> scheduledTasks;
        // A null id selects the unassigned tasks, so a category object without an id acts as the
        // holder for tasks that have no category.
        if (scheduledTaskCategory.getId() != null) {
            scheduledTasks = ScheduledTasksTableDAO.getByCategory(scheduledTaskCategory.getId()).stream()
                    .map(ConfigurationDtoScheduledTaskConverter::convertToDto)
                    .collect(Collectors.toList());
        } else {
            scheduledTasks = ScheduledTasksTableDAO.getUnassigned().stream()
                    .map(ConfigurationDtoScheduledTaskConverter::convertToDto)
                    .collect(Collectors.toList());
        }

        ConfigurationDtoScheduledTaskCategory configurationDtoScheduledTaskCategory = new ConfigurationDtoScheduledTaskCategory(
                scheduledTaskCategory.getName());
        configurationDtoScheduledTaskCategory.setList(scheduledTasks);
        return configurationDtoScheduledTaskCategory;
    }

    /**
     * Only the name is carried over. The DTO's task list is not converted, and this call sets no
     * id.
     */
    public static ScheduledTaskCategory toEntity(ConfigurationDtoScheduledTaskCategory category) {
        return new ScheduledTaskCategory(category.getName());
    }

}
