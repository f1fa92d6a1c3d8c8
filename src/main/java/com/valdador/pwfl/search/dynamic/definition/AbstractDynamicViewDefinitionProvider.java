/*
 * Builds the process-level and activity-level search models that the dynamic view providers share,
 * starting from the header fields configured for one process definition. Subclasses first call
 * getProcessSearchHeadersForProcessDefId. They then pass the same list to
 * getProcessDetailsSearchModel and getActivityDetailsSearchModel, and each of these keeps only its
 * own field types. Every slot of the returned models is filled. A configured type gets a visible
 * column and filter at its position, while an unconfigured type gets a value model that carries
 * only its type. Subclasses then adjust these slots through valueSearchModelDtoHelper.
 */
package com.valdador.pwfl.search.dynamic.definition;

import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldService;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;
import com.valdador.pwfl.search.dynamic.ValueSearchModelDtoFactory;
import com.valdador.pwfl.search.dynamic.ValueSearchModelDtoHelper;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDynamicViewDefinitionProvider implements DynamicViewDefinitionProvider {

    /**
     * Source of the header field configuration. It is private, so subclasses reach it only through
     * getProcessSearchHeadersForProcessDefId.
     */
    @Autowired
    private ProcessHeaderFieldService processHeaderFieldService;
    /**
     * Also used by subclasses to build extra value models, such as the attached documents column.
     */
    @Autowired
    protected ValueSearchModelDtoFactory valueSearchModelDtoFactory;
    @Autowired
    protected ValueSearchModelDtoHelper valueSearchModelDtoHelper;

    /**
     * Header types that belong to the process details model; getProcessDetailsSearchModel drops
     * every other type from the configured list.
     */
    private final List<ProcessHeaderFieldType> processHeaderFieldTypes = Arrays.asList(
            ProcessHeaderFieldType.PROCESS_DEFINITION_ID, ProcessHeaderFieldType.PROCESS_NAME, ProcessHeaderFieldType.PROCESS_DESCRIPTION, ProcessHeaderFieldType.PROCESS_INITIATOR,
            ProcessHeaderFieldType.PROCESS_STATE, ProcessHeaderFieldType.PROCESS_START_DATE, ProcessHeaderFieldType.PROCESS_FINISH_DATE, ProcessHeaderFieldType.PROCESS_DEADLINE);

    /**
     * Header types for the activity details model. No type appears in both lists, so one
     * configured list can feed both builders without overlap.
     */
    private final List<ProcessHeaderFieldType> activityHeaderFieldTypes = Arrays.asList(
            ProcessHeaderFieldType.ACTIVITY_NAME, ProcessHeaderFieldType.ACTIVITY_STATE, ProcessHeaderFieldType.ACTIVITY_USER,
            ProcessHeaderFieldType.ACTIVITY_START_DATE, ProcessHeaderFieldType.ACTIVITY_FINISH_DATE, ProcessHeaderFieldType.ACTIVITY_DEADLINE,
            ProcessHeaderFieldType.ACTIVITY_DEADLINE_NAME);

    protected List<ProcessHeaderField> getProcessSearchHeadersForProcessDefId(String processDefinitionId) {
        return processHeaderFieldService.getProcessHeaderFields(processDefinitionId);
    }

    /**
     * Indexes the configured fields by type and then fills all eight process slots, one per type
     * in processHeaderFieldTypes. Collectors.toMap throws IllegalStateException if the list holds
     * two fields of the same listed type. An empty list yields a model whose slots carry only
     * their types.
     */
    protected ProcessDetailsSearchModelDto getProcessDetailsSearchModel(List<ProcessHeaderField> processHeaderFields) {
        Map<ProcessHeaderFieldType, ProcessHeaderField> processHeaderFieldsMap = processHeaderFields.stream()
                .filter(processHeaderField -> processHeaderFieldTypes.contains(processHeaderField.getType()))
                .collect(Collectors.toMap(ProcessHeaderField::getType, Function.identity()));
        ProcessDetailsSearchModelDto processDetailsSearchModel = new ProcessDetailsSearchModelDto();
        setValueSearchModelField(processHeaderFieldsMap, ProcessHeaderFieldType.PROCESS_DEFINITION_ID, processDetailsSearchModel::setProcessDefinitionId);
        setValueSearchModelField(processHeaderFieldsMap, ProcessHeaderFieldType.PROCESS_NAME, processDetailsSearchModel::setName);
        setValueSearchModelField(processHeaderFieldsMap, ProcessHeaderFieldType.PROCESS_DESCRIPTION, processDetailsSearchModel::setDescription);
        setValueSearchModelField(processHeaderFieldsMap, ProcessHeaderFieldType.PROCESS_INITIATOR, processDetailsSearchModel::setInitiator);
        setValueSearchModelField(processHeaderFieldsMap, ProcessHeaderFieldType.PROCESS_STATE, processDetailsSearchModel::setState);
        setValueSearchModelField(processHeaderFieldsMap, ProcessHeaderFieldType.PROCESS_START_DATE, processDetailsSearchModel::setCreatedDate);
        setValueSearchModelField(processHeaderFieldsMap, ProcessHeaderFieldType.PROCESS_FINISH_DATE, processDetailsSearchModel::setFinishedDate);
        setValueSearchModelField(processHeaderFieldsMap, ProcessHeaderFieldType.PROCESS_DEADLINE, processDetailsSearchModel::setDeadlineTimeDays);
        return processDetailsSearchModel;
    }

    /**
     * Uses the same scheme for the seven activity slots, except that the deadline slot also gets
     * range mode when it is configured.
     */
    protected ActivityDetailsSearchModelDto getActivityDetailsSearchModel(List<ProcessHeaderField> processHeaderFields) {
        Map<ProcessHeaderFieldType, ProcessHeaderField> activityHeaderFieldsMap = processHeaderFields.stream()
                .filter(processHeaderField -> activityHeaderFieldTypes.contains(processHeaderField.getType()))
                .collect(Collectors.toMap(ProcessHeaderField::getType, Function.identity()));
        ActivityDetailsSearchModelDto activityDetailsSearchModel = new ActivityDetailsSearchModelDto();
        setValueSearchModelField(activityHeaderFieldsMap, ProcessHeaderFieldType.ACTIVITY_NAME, activityDetailsSearchModel::setName);
        setValueSearchModelField(activityHeaderFieldsMap, ProcessHeaderFieldType.ACTIVITY_STATE, activityDetailsSearchModel::setState);
        setValueSearchModelField(activityHeaderFieldsMap, ProcessHeaderFieldType.ACTIVITY_USER, activityDetailsSearchModel::setPerformer);
        setValueSearchModelField(activityHeaderFieldsMap, ProcessHeaderFieldType.ACTIVITY_START_DATE, activityDetailsSearchModel::setCreatedDate);
        setValueSearchModelField(activityHeaderFieldsMap, ProcessHeaderFieldType.ACTIVITY_FINISH_DATE, activityDetailsSearchModel::setFinishedDate);
        setValueSearchModelFieldWithRangeActive(activityHeaderFieldsMap, ProcessHeaderFieldType.ACTIVITY_DEADLINE, activityDetailsSearchModel::setDeadlineTimeDays);
        setValueSearchModelField(activityHeaderFieldsMap, ProcessHeaderFieldType.ACTIVITY_DEADLINE_NAME, activityDetailsSearchModel::setDeadlineName);
        // Set on every activity model, whatever fields are configured; none of the shown
        // subclasses changes it.
        activityDetailsSearchModel.setOnlyMyActivities(true);
        return activityDetailsSearchModel;
    }

    /**
     * Passes the setter one new value model. For example, a configured PROCESS_NAME field with
     * position 3 yields a shown column and filter at position 3 with PROCESS_NAME's type. With a
     * null position the field gets 999 instead. If PROCESS_NAME is not configured, the slot gets a
     * model holding only the type.
     */
    private void setValueSearchModelField(Map<ProcessHeaderFieldType, ProcessHeaderField> searchHeaderFieldsMap, ProcessHeaderFieldType headerField, Consumer<ValueSearchModelDto> fieldSetter) {
        if (searchHeaderFieldsMap.containsKey(headerField)) {
            Integer position = Optional.ofNullable(searchHeaderFieldsMap.get(headerField).getPosition())
                    .orElse(999);
            fieldSetter.accept(valueSearchModelDtoFactory.buildShowColumnAndShowFilterWithPositionAndType(position, headerField.getType()));
        } else {
            fieldSetter.accept(valueSearchModelDtoFactory.buildType(headerField.getType()));
        }
    }

    /**
     * Used only for the activity deadline slot. It matches setValueSearchModelField except that
     * the configured case also activates range mode through the factory.
     */
    private void setValueSearchModelFieldWithRangeActive(Map<ProcessHeaderFieldType, ProcessHeaderField> searchHeaderFieldsMap, ProcessHeaderFieldType headerField, Consumer<ValueSearchModelDto> fieldSetter) {
        if (searchHeaderFieldsMap.containsKey(headerField)) {
            Integer position = Optional.ofNullable(searchHeaderFieldsMap.get(headerField).getPosition())
                    .orElse(999);
            fieldSetter.accept(valueSearchModelDtoFactory.buildShowColumnAndShowFilterAndRangeActiveWithPositionAndType(position, headerField.getType()));
        } else {
            fieldSetter.accept(valueSearchModelDtoFactory.buildType(headerField.getType()));
        }
    }
}
