/*
 * Gives read and update access to scheduled task records through the framework service interface,
 * turning table entities fetched by static DAO calls into info objects built with builders.
 * Lookups by id either throw when the row is missing or return an empty Optional, and list lookups
 * map each row through the same private converters. Task parameters are read as a context whose
 * values are unwrapped from JSON when a stored value is a component object with "id" and "value"
 * fields. They are written back by re-wrapping the edited value into that same stored JSON. The
 * class-level @Transactional makes each public call run in a Spring transaction.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskHistoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksParameterDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.Task;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskCategoryInfo;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskContext;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskFactory;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskHistoryInfo;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfo;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfoService;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskParameterInfo;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskNotFoundException;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskParameterException;
import com.valdador.pwfl.administration.scheduledtask.info.execution.ScheduledTaskExecution;
import com.valdador.pwfl.administration.scheduledtask.info.execution.ScheduledTaskExecutionImpl;
import com.valdador.pwfl.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.search.Pagination;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
@Provides(ScheduledTaskInfoService.class)
public class ScheduledTaskInfoServiceImpl implements ScheduledTaskInfoService {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskInfoServiceImpl.class);

    @Autowired
    private ScheduledTaskFactory scheduledTaskFactory;

    /**
     * Delegates unchanged to the injected factory.
     */
    @Override
    public ScheduledTaskFactory.TargetStep beginTaskCreation() {
        return scheduledTaskFactory.beginTaskCreation();
    }

    /**
     * Throws ScheduledTaskNotFoundException instead of returning null when the DAO has no row for
     * the id; findInfo is the variant that reports absence as an empty Optional.
     */
    public ScheduledTaskInfo getInfo(Long taskId) {
        ScheduledTasksTable task = ScheduledTasksTableDAO.get(taskId);
        if (task == null) {
            throw new ScheduledTaskNotFoundException("Nie znaleziono zadania zaplanowanego od id: " + taskId);
        }
        return convertToTaskInfo(task);
    }

    /**
     * The row is looked up first so an unknown id fails with not-found before the executor is
     * asked to schedule anything.
     */
    public ScheduledTaskExecution executeTaskManually(long taskId) {
        ScheduledTasksTable taskEntity = ScheduledTasksTableDAO.get(taskId);
        if (taskEntity == null) {
            throw new ScheduledTaskNotFoundException("Nie znaleziono zadania zaplanowanego od id: " + taskId);
        }
        // The executor of the singleton manager schedules the task by id, and the Task it returns
        // is wrapped so the caller gets an execution handle.
        Task executedTask = ScheduledTasksManager.getInstance().getExecutor().scheduleAndGetTask(taskId);
        return new ScheduledTaskExecutionImpl(executedTask);
    }

    public Optional<ScheduledTaskInfo> findInfo(Long taskId) {
        ScheduledTasksTable task = ScheduledTasksTableDAO.get(taskId);
        if (task == null) {
            return Optional.empty();
        }
        ScheduledTaskInfo info = convertToTaskInfo(task);
        return Optional.of(info);
    }

    @Override
    public List<ScheduledTaskHistoryInfo> getHistoryEntriesInfo(Long taskId, Pagination pagination) {
        // Pagination is applied by the DAO query, and each returned history row is mapped through
        // convertToHistoryInfo.
        List<ScheduledTaskHistory> entries = ScheduledTaskHistoryDAO.getByTaskId(taskId, pagination);
        return entries.stream()
                .map(this::convertToHistoryInfo)
                .collect(Collectors.toList());
    }

    /**
     * Each stored parameter row becomes a parameter info whose value is already unwrapped (see
     * convertToParameterInfo), kept in the order the DAO returns them.
     */
    public ScheduledTaskContext getTaskContext(Long taskId) {
        List<ScheduledTasksParametersTable> parametersTables = ScheduledTasksParameterDAO.getByTaskId(taskId);
        List<ScheduledTaskParameterInfo> parameterInfos = parametersTables.stream()
                .map(this::convertToParameterInfo)
                .collect(Collectors.toList());
        return new ScheduledTaskContext(parameterInfos);
    }

    /**
     * Writes each parameter's current value back by its row id. For component parameters
     * convertValue re-reads the originally stored JSON and replaces only its "value" field, so
     * "id" and any other fields are kept; for example stored {"id":"p1","value":"5"} with new
     * value "7" is saved as {"id":"p1","value":"7"}.
     */
    public void updateTaskContext(ScheduledTaskContext taskContext) {
        List<ScheduledTaskParameterInfo> parameterInfos = taskContext.getParameterInfos();

        for (ScheduledTaskParameterInfo parameterInfo : parameterInfos) {
            ScheduledTasksParameterDAO.updateValue(parameterInfo.getId(),
                    convertValue(parameterInfo.getValue(), parameterInfo));
        }
    }

    /**
     * Loads the whole context, changes one parameter through the context's setValue, then writes
     * every parameter of the task back, not only the changed one.
     */
    @Override
    public void updateTaskParameterValue(Long taskId, String parameterId, String value) {
        ScheduledTaskContext scheduledTaskContext = getTaskContext(taskId);
        scheduledTaskContext.setValue(parameterId, value);
        updateTaskContext(scheduledTaskContext);
    }

    @Override
    public List<ScheduledTaskInfo> getAll(String className, String methodName) {
        List<ScheduledTasksTable> tasksTables = ScheduledTasksTableDAO.get(className, methodName);
        return tasksTables.stream()
                .map(this::convertToTaskInfo)
                .collect(Collectors.toList());
    }

    /**
     * The DAO returns null when nothing matches, which becomes an empty Optional here.
     */
    public Optional<ScheduledTaskInfo> getByLastRun(String className, String methodName) {
        ScheduledTasksTable tasksTable = ScheduledTasksTableDAO.getByLastRun(className, methodName);

        if (tasksTable == null) {
            return Optional.empty();
        }

        return Optional.of(convertToTaskInfo(tasksTable));
    }

    /**
     * Plain parameters pass through as given. Component parameters have their stored JSON parsed
     * again, so a parse failure surfaces as ScheduledTaskParameterException.
     */
    private String convertValue(String value, ScheduledTaskParameterInfo parameterInfo) {
        try {
            if (!parameterInfo.isComponent()) {
                return value;
            }

            ObjectMapper mapper = new ObjectMapper();
            // The cast relies on isComponent having already found a JSON object with both keys
            // when the parameter was read.
            ObjectNode objectNode = (ObjectNode) mapper.readTree(parameterInfo.getParameterValue());
            objectNode.put("value", value);

            return objectNode.toString();
        } catch (IOException e) {
            throw new ScheduledTaskParameterException(e);
        }
    }

    /**
     * runOnce is true only for PlanMode.RUN_ONCE. periodMiliseconds is null when no period value
     * is stored; otherwise the period unit estimates it, so a row with a period value is expected
     * to carry a unit as well.
     */
    private ScheduledTaskInfo convertToTaskInfo(ScheduledTasksTable tasksTable) {
        return ScheduledTaskInfo.builder()
                .id(tasksTable.getId())
                .name(tasksTable.getName())
                .description(tasksTable.getDescription())
                .isActive(tasksTable.getIs_active())
                .isProcessing(tasksTable.getIs_processing())
                .saveHistory(tasksTable.getSaveHistory())
                .className(tasksTable.getClass_name())
                .methodName(tasksTable.getMethod_name())
                .firstRun(tasksTable.getFirst_run())
                .nextRun(tasksTable.getNext_run())
                .lastRun(tasksTable.getLast_run())
                .runOnce(tasksTable.getPlanMode() == PlanMode.RUN_ONCE)
                .periodMiliseconds(tasksTable.getPeriodValue() != null ?
                        tasksTable.getPeriodUnit().estimateMilliseconds(tasksTable.getPeriodValue()) : null)
                .category(convertToCategoryInfo(tasksTable.getCategory()))
                .build();
    }

    /**
     * A task without a category yields a null category info instead of an empty one.
     */
    private ScheduledTaskCategoryInfo convertToCategoryInfo(ScheduledTaskCategory scheduledTaskCategory) {
        if (scheduledTaskCategory == null) {
            return null;
        }

        return ScheduledTaskCategoryInfo.builder()
                .id(scheduledTaskCategory.getId())
                .name(scheduledTaskCategory.getName())
                .build();
    }

    private ScheduledTaskHistoryInfo convertToHistoryInfo(ScheduledTaskHistory history) {
        return ScheduledTaskHistoryInfo.builder()
                .id(history.getId())
                .startDate(history.getStartDate())
                .finishDate(history.getFinishDate())
                .success(history.isSuccess())
                .result(history.getResult())
                .build();
    }

    /**
     * The stored raw string is parsed separately for the id, the component flag and the value. The
     * value is set after construction because getValue reads isComponent and getParameterValue
     * from the built info itself.
     */
    private ScheduledTaskParameterInfo convertToParameterInfo(ScheduledTasksParametersTable parametersTable) {
        ScheduledTaskParameterInfo parameterInfo = new ScheduledTaskParameterInfo(parametersTable.getId(),
                parametersTable.getParameter_type(),
                parametersTable.getParameter_value(),
                parametersTable.getParameter_position(),
                getParameterId(parametersTable.getParameter_value()),
                isComponent(parametersTable.getParameter_value()));
        parameterInfo.setValue(getValue(parameterInfo));
        return parameterInfo;
    }

    /**
     * Non-component parameters have no id and give null. For components this returns the "id"
     * field's textValue, which Jackson gives as null when that field is not a JSON string.
     */
    private String getParameterId(String parameterValue) {
        if (!isComponent(parameterValue)) {
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode objectNode = (ObjectNode) mapper.readTree(parameterValue);
            return objectNode.get("id").textValue();
        } catch (IOException e) {
            throw new ScheduledTaskParameterException(e);
        }
    }

    /**
     * True only when the stored text parses to a JSON object holding both "id" and "value". Text
     * that is not JSON, such as abc, fails to parse and quietly gives false. Valid JSON that is
     * not an object, such as 42, fails the cast; that exception and any other are logged and also
     * give false.
     */
    private boolean isComponent(String parameterValue) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode objectNode = (ObjectNode) mapper.readTree(parameterValue);
            return objectNode.has("id") && objectNode.has("value");
        } catch (JsonParseException e) {
            return false;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * A non-component parameter's value is its raw stored string. A component one yields its
     * "value" field, so {"id":"p1","value":5} gives "5".
     */
    private String getValue(ScheduledTaskParameterInfo parameterInfo) {
        try {
            if (parameterInfo.isComponent()) {
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode objectNode = (ObjectNode) mapper.readTree(parameterInfo.getParameterValue());
                // asText gives the text form of numbers and booleans too; a JSON null stays null.
                return objectNode.get("value").isNull() ? null : objectNode.get("value").asText();
            }
            return parameterInfo.getParameterValue();
        } catch (IOException e) {
            throw new ScheduledTaskParameterException(e);
        }
    }

}
