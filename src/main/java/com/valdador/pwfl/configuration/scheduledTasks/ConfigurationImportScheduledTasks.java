/*
 * Copies scheduled-task categories and tasks from configuration DTOs into the database.
 * importConfiguration loads the stored tasks once. For each category it finds or creates the
 * category entity, then for each selected task DTO it either overwrites the stored task with the
 * same static id (only in override mode) or saves a new one, recording every written task in the
 * audit. updateScheduledTask copies the plain fields and works out plan mode and period through
 * applyTaskPeriodicity. It replaces parameters and notifications only when their DTO sections are
 * selected. Periods given only in milliseconds are turned into a value and unit through the nested
 * OldPeriodUnit enum.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksParameterDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskEmailNotification;
import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskUserNotification;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterFinder;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTask;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskCategory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class ConfigurationImportScheduledTasks {

    @Autowired
    private ConfigurationDtoScheduledTaskUserNotificationsConverter userNotificationsConverter;
    @Autowired
    private TransactionWrapper transactionWrapper;
    @Autowired
    private ScheduledTaskParameterFinder scheduledTaskParameterFinder;

    @Transactional
    public void importConfiguration(List<ConfigurationDtoScheduledTaskCategory> categories, boolean deactivateScheduledTasks, ConfigurationTransferAudit importAudit, final boolean isOverrideMode) {
        // The stored tasks are read once, in their own Hibernate transaction, and the list is not
        // extended as tasks are saved. A second DTO with the same static id in one import is
        // therefore also saved as a new task.
        List<ScheduledTasksTable> tasksInBase = (List<ScheduledTasksTable>) transactionWrapper.doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> ScheduledTasksTableDAO.getAll(session));
        for (ConfigurationDtoScheduledTaskCategory category : categories) {
            // For the default system category this is null, so its tasks are written with no
            // category.
            ScheduledTaskCategory taskCategory = importCategory(category);
            for (ConfigurationDtoScheduledTask scheduledTask : category.getOnlySelectedElements()) {
                Optional<ScheduledTasksTable> taskInBase = findTaskInBase(scheduledTask.getStaticId(), tasksInBase);
                if (taskInBase.isPresent()) {
                    // Outside override mode an existing task is left as stored and is not added to
                    // the audit.
                    if (isOverrideMode) {
                        ScheduledTasksTable scheduledTasksTable = taskInBase.get();
                        updateScheduledTask(scheduledTasksTable, scheduledTask, taskCategory, deactivateScheduledTasks);
                        ScheduledTasksTableDAO.update(scheduledTasksTable);
                        log.trace("[CONFIG TRANSFER] Scheduled task {} updated", scheduledTask.getName());
                        importAudit.addElement(ConfigurationTransferAudit.ElementType.SCHEDULED_TASKS, scheduledTask.getName());
                    }
                } else {
                    // A new entity gets its static id in updateScheduledTask. DTOs with a blank
                    // static id always land here, because findTaskInBase never matches them.
                    ScheduledTasksTable scheduledTasksTable = new ScheduledTasksTable();
                    updateScheduledTask(scheduledTasksTable, scheduledTask, taskCategory, deactivateScheduledTasks);
                    ScheduledTasksTableDAO.save(scheduledTasksTable);
                    log.trace("[CONFIG TRANSFER] Scheduled task {} added", scheduledTask.getName());
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.SCHEDULED_TASKS, scheduledTask.getName());
                }
            }
        }
    }

    private ScheduledTaskCategory importCategory(ConfigurationDtoScheduledTaskCategory category) {
        // The default system category is never looked up or saved.
        if (category.isDefaultSystemCategory()) {
            return null;
        }
        // Categories are matched by name only. A category that already exists is returned as
        // stored, and none of its other fields are updated from the DTO.
        ScheduledTaskCategory scheduledTaskCategory = ScheduledTaskCategoryDAO.getByName(category.getName());
        if (scheduledTaskCategory != null) {
            log.info(String.format("Category with name %s already exists", category.getName()));
            return scheduledTaskCategory;
        }
        ScheduledTaskCategory taskCategory = ConfigurationDtoScheduledTasksCategoriesConverter.toEntity(category);
        ScheduledTaskCategoryDAO.save(taskCategory);
        return taskCategory;
    }

    private Optional<ScheduledTasksTable> findTaskInBase(final String taskStaticId, List<ScheduledTasksTable> tasksInBase) {
        // A blank id cannot identify a stored task, so the caller treats the DTO as new.
        if (StringUtils.isBlank(taskStaticId)) {
            return Optional.empty();
        }
        // Exact, case-sensitive match; if several stored tasks share the id, the first in list
        // order wins.
        return tasksInBase.stream().filter(taskInBase -> taskStaticId.equals(taskInBase.getStaticId())).findFirst();
    }

    private void updateScheduledTask(ScheduledTasksTable scheduledTask,
                                     ConfigurationDtoScheduledTask scheduledTaskToImport,
                                     ScheduledTaskCategory taskCategory,
                                     boolean deactivateScheduledTasks
    ) {
        // A blank static id is replaced by a random UUID, so each import of such a task yields a
        // different id.
        final String staticId = StringUtils.isNotBlank(scheduledTaskToImport.getStaticId()) ? scheduledTaskToImport.getStaticId() : UUID.randomUUID().toString();
        scheduledTask.setStaticId(staticId);
        scheduledTask.setName(scheduledTaskToImport.getName());
        scheduledTask.setDescription(scheduledTaskToImport.getDescription());
        // The deactivate flag overrides the DTO, and a null active value gives an inactive task.
        // Example: active "true" with deactivateScheduledTasks true gives false.
        scheduledTask.setIs_active(!deactivateScheduledTasks && BooleanUtils.toBoolean(scheduledTaskToImport.getActive().getValue()));
        // The processing flag is always reset, so an imported or overwritten task is not marked as
        // running.
        scheduledTask.setIs_processing(false);
        scheduledTask.setSaveHistory(scheduledTaskToImport.getSaveHistory());
        scheduledTask.setClass_name(scheduledTaskToImport.getClassName());
        scheduledTask.setMethod_name(scheduledTaskToImport.getMethodName());
        scheduledTask.setFirst_run(scheduledTaskToImport.getFirstRun());
        scheduledTask.setNext_run(scheduledTaskToImport.getNextRun());
        scheduledTask.setStartingHour(scheduledTaskToImport.getStartingHour());
        scheduledTask.setEndingHour(scheduledTaskToImport.getEndingHour());
        scheduledTask.setMaxWorkingMinutes(scheduledTaskToImport.getMaxWorkingMinutes());
        scheduledTask.setCategory(taskCategory);
        applyTaskPeriodicity(scheduledTaskToImport, scheduledTask);

        // Each of these three steps replaces its collection only when the matching DTO section
        // exists and is selected. Otherwise the stored values are kept, which matters in override
        // mode.
        updateScheduledTaskParameters(scheduledTask, scheduledTaskToImport);
        updateScheduledTaskUserNotifications(scheduledTask, scheduledTaskToImport);
        updateScheduledTaskEmailNotifications(scheduledTask, scheduledTaskToImport);
    }

    private void updateScheduledTaskParameters(ScheduledTasksTable scheduledTask, ConfigurationDtoScheduledTask scheduledTaskToImport) {
        if (scheduledTaskToImport.getScheduledTaskParameters() == null
                || !scheduledTaskToImport.getScheduledTaskParameters().getMetadata().isSelected()) {
            return;
        }
        // Stored parameter rows are deleted by task id and the in-memory collection is cleared in
        // place before the converted parameters are added back.
        ScheduledTasksParameterDAO.removeByTaskId(scheduledTask.getId());
        scheduledTask.getScheduled_tasks_parameters().clear();
        ConfigurationDtoScheduledTaskParametersConverter
                .toEntity(scheduledTaskToImport.getScheduledTaskParameters().getList(), scheduledTask)
                .forEach(parameter -> scheduledTask.getScheduled_tasks_parameters().add(parameter));
    }

    /**
     * An explicit plan mode takes precedence. Without one, the runOnce flag picks the mode and the
     * period comes from periodMilliseconds if present, else from the DTO's value and unit.
     */
    private void applyTaskPeriodicity(ConfigurationDtoScheduledTask scheduledTask, ScheduledTasksTable scheduledTasksTable) {
        PlanMode planMode = scheduledTask.getPlanMode();
        Boolean runOnce = scheduledTask.getRunOnce();

        // Plan mode
        if (planMode != null) {
            scheduledTasksTable.setPlanMode(planMode);
        } else {
            // With no plan mode, runOnce is unboxed here and must not be null.
            scheduledTasksTable.setPlanMode(runOnce ? PlanMode.RUN_ONCE : PlanMode.PERIODIC);
        }

        Long periodMilliseconds = scheduledTask.getPeriodMilliseconds();

        // Period value and period unit
        if (planMode != null) {
            // Each mode sets the fields it uses and nulls the period fields it does not use.
            // Target time and cron fields are set only by their own modes.
            switch (planMode) {
                case AT_THE_END_OF_MONTH:
                    scheduledTasksTable.setTargetHour(scheduledTask.getTargetHour());
                    scheduledTasksTable.setTargetMinute(scheduledTask.getTargetMinute());
                    scheduledTasksTable.setDaysFromMonthEnd(scheduledTask.getDaysFromMonthEnd());
                    scheduledTasksTable.setPeriodValue(null);
                    scheduledTasksTable.setPeriodUnit(null);
                    break;
                case PERIODIC:
                    scheduledTasksTable.setPeriodValue(scheduledTask.getPeriodValue());
                    // PeriodUnit.valueOf needs the DTO unit to be the exact name of a PeriodUnit
                    // constant; any other string throws IllegalArgumentException.
                    scheduledTasksTable.setPeriodUnit(PeriodUnit.valueOf(scheduledTask.getPeriodUnit()));
                    break;
                case RUN_ONCE:
                    scheduledTasksTable.setPeriodUnit(null);
                    scheduledTasksTable.setPeriodValue(null);
                    break;
                case CRON:
                    scheduledTasksTable.setCronExpression(scheduledTask.getCronExpression());
                    scheduledTasksTable.setPeriodUnit(null);
                    scheduledTasksTable.setPeriodValue(null);
                    break;
            }
        } else if (periodMilliseconds != null) {
            // Millisecond period path. Example: 7,200,000 ms is not a whole number of days
            // (86,400,000) but is of hours, so it becomes 2 HOURS. 90,000 ms divides by neither,
            // so it falls back to MINUTES.
            OldPeriodUnit periodUnit = OldPeriodUnit.estimateUnit(periodMilliseconds);
            // Integer division truncates. Under the MINUTES fallback, 90,000 ms gives a value of
            // 1.
            long periodValue = periodMilliseconds / periodUnit.getUnitPeriodMilliseconds();
            scheduledTasksTable.setPeriodValue(runOnce ? null : periodValue);
            scheduledTasksTable.setPeriodUnit(runOnce
                    ? null
                    : PeriodUnit.valueOf(periodUnit.name()));
        } else {
            // No plan mode and no millisecond period: value and unit come straight from the DTO,
            // and both are nulled for run-once tasks.
            scheduledTasksTable.setPeriodValue(runOnce ? null : scheduledTask.getPeriodValue());
            scheduledTasksTable.setPeriodUnit(runOnce
                    ? null
                    : PeriodUnit.valueOf(scheduledTask.getPeriodUnit()));
        }
    }

    private void updateScheduledTaskUserNotifications(ScheduledTasksTable scheduledTask, ConfigurationDtoScheduledTask scheduledTaskToImport) {
        if (scheduledTaskToImport.getUserNameNotifications() == null
                || !scheduledTaskToImport.getUserNameNotifications().getMetadata().isSelected()) {
            return;
        }
        // Conversion happens before the collection is cleared, and the entity keeps the same
        // collection instance, refilled in place.
        List<ScheduledTaskUserNotification> userNotifications = userNotificationsConverter.toEntity(scheduledTaskToImport.getUserNameNotifications().getList(), scheduledTask);
        scheduledTask.getUserNotifications().clear();
        scheduledTask.getUserNotifications().addAll(userNotifications);
    }

    private void updateScheduledTaskEmailNotifications(ScheduledTasksTable scheduledTask, ConfigurationDtoScheduledTask scheduledTaskToImport) {
        if (scheduledTaskToImport.getEmailNotifications() == null
                || !scheduledTaskToImport.getEmailNotifications().getMetadata().isSelected()) {
            return;
        }
        // The email notification entities come from a static converter, unlike user notifications,
        // which use the injected one.
        List<ScheduledTaskEmailNotification> emailNotifications = ConfigurationDtoScheduledTaskEmailNotificationsConverter
                .toEntity(scheduledTaskToImport.getEmailNotifications().getList(), scheduledTask);
        scheduledTask.getEmailNotifications().clear();
        scheduledTask.getEmailNotifications().addAll(emailNotifications);
    }

    @Getter
    private enum OldPeriodUnit {
        MINUTES("minute", 60 * 1000),
        /**
         * HOURS and DAYS build on the constant declared before them, which is already set up at
         * that point. Example: 60 × 60,000 gives 3,600,000 ms per hour.
         */
        HOURS("hour", 60 * MINUTES.getUnitPeriodMilliseconds()),
        DAYS("day", 24 * HOURS.getUnitPeriodMilliseconds());

        /**
         * values() returns a new array on each call, so the array is kept once for estimateUnit.
         */
        private static final OldPeriodUnit[] VALUES = OldPeriodUnit.values();

        private final String unitName;
        private final long unitPeriodMilliseconds;

        OldPeriodUnit(String unit, long milliseconds) {
            this.unitName = unit;
            this.unitPeriodMilliseconds = milliseconds;
        }

        // Largest unit that divides the given period exactly, minutes otherwise
        public static OldPeriodUnit estimateUnit(final long milliseconds) {
            // The enum's natural order is declaration order, so reverseOrder tests DAYS, then
            // HOURS, then MINUTES. A period of 0 ms divides by every unit and comes out as DAYS
            // with value 0.
            return Arrays.stream(VALUES)
                    .sorted(Comparator.reverseOrder())
                    .filter(unit -> milliseconds % unit.getUnitPeriodMilliseconds() == 0)
                    .findFirst()
                    .orElse(MINUTES);
        }
    }
}
