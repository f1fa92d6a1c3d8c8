/*
 * Builds the scheduled-task category list for the configuration export. It converts every stored
 * category to a DTO. If any scheduled task has no category, it also adds one extra category for
 * unassigned tasks. That extra category is flagged as a default system category, so the exported
 * list covers every task.
 */
package com.valdador.pwfl.configuration.exports.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.configuration.converters.scheduledTasks.ConfigurationDtoScheduledTasksCategoriesConverter;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskCategory;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportScheduledTasksCategory {

    @Autowired
    private MessageHelperBean messageHelper;

    public List<ConfigurationDtoScheduledTaskCategory> exportConfiguration() {
        // All categories are read through the static DAO and converted in one call, so the order
        // of the DTOs follows the order returned by getAll.
        List<ScheduledTaskCategory> scheduledTaskCategories = ScheduledTaskCategoryDAO.getAll();
        List<ConfigurationDtoScheduledTaskCategory> categoryDtos = ConfigurationDtoScheduledTasksCategoriesConverter
                .convertToDto(scheduledTaskCategories);

        // The extra category is added only when at least one task has no category, so an export
        // with no orphan tasks carries no empty placeholder.
        if (!ScheduledTasksTableDAO.getUnassigned().isEmpty()) {
            // The category is built in memory from the localized message for the key
            // "Nieprzypisane" rather than read from the DAO, so its name follows the current
            // message locale.
            ScheduledTaskCategory unassignedCategory = new ScheduledTaskCategory(messageHelper.getMessage("Nieprzypisane"));
            ConfigurationDtoScheduledTaskCategory unassignedCategoryDto = ConfigurationDtoScheduledTasksCategoriesConverter
                    .convertToDto(unassignedCategory);
            unassignedCategoryDto.setDefaultSystemCategory(true);
            // The placeholder is appended after all stored categories, so it is always the last
            // element when present.
            categoryDtos.add(unassignedCategoryDto);
        }

        return categoryDtos;
    }
}
