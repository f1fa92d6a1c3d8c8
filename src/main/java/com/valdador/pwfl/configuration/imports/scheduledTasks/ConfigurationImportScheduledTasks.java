/*
 * Imports scheduled task categories together with their selected tasks. Each category first
 * resolves to a target: the default system category maps to no category, a category whose name is
 * already stored is reused unchanged, and any other is converted and saved. Each selected task is
 * then built as a new ScheduledTasksTable row linked to that target, with its parameters converted
 * against the row, and the row is saved and recorded in the import audit. Tasks are not matched
 * against stored ones, so every import inserts new task rows.
 */
package com.valdador.pwfl.configuration.imports.scheduledTasks;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.scheduledTasks.ConfigurationDtoScheduledTaskParametersConverter;
import com.valdador.pwfl.configuration.converters.scheduledTasks.ConfigurationDtoScheduledTasksCategoriesConverter;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTask;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskCategory;

import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportScheduledTasks {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportScheduledTasks.class);

    @Transactional
    public void importConfiguration(List<ConfigurationDtoScheduledTaskCategory> categories, boolean deactivateScheduledTasks, ConfigurationTransferAudit importAudit) {
        for (ConfigurationDtoScheduledTaskCategory category : categories) {
            ScheduledTaskCategory taskCategory;
            // Tasks of the default system category are stored with a null category instead of a
            // category row.
            if (category.isDefaultSystemCategory()) {
                taskCategory = null;
            } else {
                // An existing category keeps its stored fields; only its reference is used for the
                // tasks below.
                ScheduledTaskCategory scheduledTaskCategory = ScheduledTaskCategoryDAO.getByName(category.getName());
                if (scheduledTaskCategory != null) {
                    log.info(String.format("Category with name %s already exists", category.getName()));
                    taskCategory = scheduledTaskCategory;
                } else {
                    taskCategory = ConfigurationDtoScheduledTasksCategoriesConverter.toEntity(category);
                    ScheduledTaskCategoryDAO.save(taskCategory);
                }
            }
            // Only the elements returned as selected are imported; other tasks of the category are
            // skipped.
            for (ConfigurationDtoScheduledTask scheduledTask : category.getOnlySelectedElements()) {
                ScheduledTasksTable scheduledTasksTable = new ScheduledTasksTable();
                scheduledTasksTable.setName(scheduledTask.getName());
                scheduledTasksTable.setDescription(scheduledTask.getDescription());
                //imported tasks are inactive when deactivation was requested
                scheduledTasksTable.setIs_active(!deactivateScheduledTasks
                        && BooleanUtils.toBoolean(scheduledTask.getActive().getValue()));
                // A newly imported row never starts in the processing state, whatever the source
                // task's state was.
                scheduledTasksTable.setIs_processing(false);
                scheduledTasksTable.setSaveHistory(scheduledTask.getSaveHistory());
                scheduledTasksTable.setClass_name(scheduledTask.getClassName());
                scheduledTasksTable.setMethod_name(scheduledTask.getMethodName());
                scheduledTasksTable.setFirst_run(scheduledTask.getFirstRun());
                scheduledTasksTable.setCategory(taskCategory);
                // Run-once tasks get no period value or unit, while periodic tasks take both from
                // the DTO.
                scheduledTasksTable.setPlanMode(scheduledTask.isRunOnce() ? PlanMode.RUN_ONCE : PlanMode.PERIODIC);
                scheduledTasksTable.setPeriodValue(
                        scheduledTask.isRunOnce()
                        ? null
                        : scheduledTask.getPeriodValue()
                );
                // PeriodUnit.valueOf needs the exact constant name and throws on an unknown name
                // or on null, and that exception propagates out of the import.
                scheduledTasksTable.setPeriodUnit(
                        scheduledTask.isRunOnce()
                        ? null
                        : PeriodUnit.valueOf(scheduledTask.getPeriodUnit())
                );
                // The converter receives the parent row so that each parameter row can refer back
                // to it before the save.
                List<ScheduledTasksParametersTable> scheduledTasksParameters = ConfigurationDtoScheduledTaskParametersConverter.toEntity(scheduledTask.getScheduledTaskParameters().getList(), scheduledTasksTable);
                scheduledTasksTable.setScheduled_tasks_parameters(scheduledTasksParameters);
                ScheduledTasksTableDAO.save(scheduledTasksTable);
                // The audit gets one entry per saved task, keyed by the task name.
                importAudit.addElement(ConfigurationTransferAudit.ElementType.SCHEDULED_TASKS, scheduledTask.getName());
            }
        }
    }
}
