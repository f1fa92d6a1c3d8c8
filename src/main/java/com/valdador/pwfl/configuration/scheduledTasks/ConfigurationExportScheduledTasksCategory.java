/*
 * Exports all task categories as DTOs, then adds a default-system category for tasks that have no
 * category, but only if such tasks exist. That extra category is built in memory with a localized
 * name and converted on its own. It therefore skips the filter and the sort applied to stored
 * categories and always ends up last.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskCategory;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportScheduledTasksCategory
{

	@Autowired
	private MessageHelperBean messageHelper;

	@Autowired
	private ConfigurationDtoScheduledTasksCategoriesConverter categoriesConverter;

	public List<ConfigurationDtoScheduledTaskCategory> exportConfiguration() {
		List<ScheduledTaskCategory> scheduledTaskCategories = ScheduledTaskCategoryDAO.getAll();
		List<ConfigurationDtoScheduledTaskCategory> categoryDtos = categoriesConverter.convertToDto(scheduledTaskCategories);
		// Without this check, an empty unassigned category would be exported even though no task
		// needs it.
		if (!ScheduledTasksTableDAO.getUnassigned().isEmpty()) {
			// The name comes from the message helper for key "Nieprzypisane", so it follows the
			// active locale; this category is not saved to the database.
			ScheduledTaskCategory unassignedCategory = new ScheduledTaskCategory(messageHelper.getMessage("Nieprzypisane"));
			ConfigurationDtoScheduledTaskCategory unassignedCategoryDto = categoriesConverter.convertToDto(unassignedCategory);
			unassignedCategoryDto.setDefaultSystemCategory(true);
			categoryDtos.add(unassignedCategoryDto);
		}
		return categoryDtos;
	}
}
