/*
 * Turns task categories into DTOs that each hold their converted tasks. For a list of categories,
 * it converts each one, drops any whose selected-element list is empty, and sorts the rest by name
 * in ascending order. The tasks of a category are fetched by its id; a category with no id instead
 * collects the tasks that belong to no category. Each task goes through the injected single-task
 * converter.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTask;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskCategory;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
class ConfigurationDtoScheduledTasksCategoriesConverter {

    @Autowired
    private ConfigurationDtoScheduledTaskConverter scheduledTaskConverter;

    @Transactional
    public List<ConfigurationDtoScheduledTaskCategory> convertToDto(List<ScheduledTaskCategory> scheduledTaskCategories) {
        // Filtering happens after conversion, because emptiness is only known once the tasks are
        // attached; sorting comes last, so only the kept categories are ordered.
        return scheduledTaskCategories.stream()
                .map(this::convertToDto)
                .filter(configurationDtoScheduledTaskCategory -> !configurationDtoScheduledTaskCategory.getOnlySelectedElements().isEmpty())
                .sorted(DtoComparator.of(ConfigurationDtoScheduledTaskCategory.class, "name", SortDirection.ASC))
                .collect(Collectors.toList());
    }

    @Transactional
    public ConfigurationDtoScheduledTaskCategory convertToDto(ScheduledTaskCategory scheduledTaskCategory) {
        List<ConfigurationDtoScheduledTask> scheduledTasks;
        // A null id marks the pseudo-category for unassigned tasks, so tasks with no category are
        // loaded instead of being looked up by id.
        if (scheduledTaskCategory.getId() != null) {
            scheduledTasks = ScheduledTasksTableDAO.getByCategory(scheduledTaskCategory.getId())
                    .stream()
                    .map(scheduledTaskConverter::convertToDto)
                    .collect(Collectors.toList());
        } else {
            scheduledTasks = ScheduledTasksTableDAO.getUnassigned().stream()
                    .map(scheduledTaskConverter::convertToDto)
                    .collect(Collectors.toList());
        }
        ConfigurationDtoScheduledTaskCategory configurationDtoScheduledTaskCategory =
                new ConfigurationDtoScheduledTaskCategory(scheduledTaskCategory.getName());
        configurationDtoScheduledTaskCategory.setList(scheduledTasks);
        return configurationDtoScheduledTaskCategory;
    }

    /**
     * Only the name is carried over; the category's tasks are not copied into the new entity.
     */
    public static ScheduledTaskCategory toEntity(ConfigurationDtoScheduledTaskCategory category) {
        return new ScheduledTaskCategory(category.getName());
    }

}
