/*
 * Collects the field names to fetch for a search result from the search form model. Activity
 * fields come first, then process fields, then process variables. Each group first adds a fixed
 * set of identity, state and date fields, then adds a field only where its value model marks the
 * column as shown. Names ending in ".*" are patterns covering subfields, and a name can appear
 * twice in the list, as PROCESS_DEF_ID does when its column is shown.
 */
package com.valdador.pwfl.search;

import com.valdador.pwfl.elastic.search.field.ActivityField;
import com.valdador.pwfl.elastic.search.field.ProcessField;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class FieldsToRetrieveResolver {

    public List<String> resolveFields(SearchFormModelDto searchFormModelDto) {
        List<String> fields = new ArrayList<>();
        prepareActivityFields(searchFormModelDto.getActivityDetailsSearchModel(), fields);
        prepareProcessFields(searchFormModelDto.getProcessDetailsSearchModel(), fields);
        prepareVariablesFields(searchFormModelDto.getProcessVariablesSearchModel().getVariables(), fields);
        return fields;
    }

    /**
     * Unlike the variable fields in resolveFields, these are bare variable ids with no prefix or
     * ".*" suffix, in input order.
     */
    public List<String> resolveVariablesFields(List<VariableSearchModelDto> variableSearchModelDtos) {
        List<String> fields = new ArrayList<>();
        variableSearchModelDtos.forEach(
                variable -> {
                    if (variable.getValue().getExtraValueSearchModel().isShowColumn()) {
                        fields.add(variable.getId());
                    }
                }
        );
        return fields;
    }

    private void prepareProcessFields(ProcessDetailsSearchModelDto processDetailsSearchModelDto,
                                      List<String> fields) {

        fields.add(ProcessField.ID.getFieldName());
        fields.add(ProcessField.PROCESS_DEF_ID.getFieldName());
        fields.add(ProcessField.PACKAGE_ID.getFieldName());
        fields.add(ProcessField.PACKAGE_VERSION.getFieldName());
        fields.add(ProcessField.END_DATE.getFieldName());
        fields.add(ProcessField.STATE.getFieldName());

        resolveField(processDetailsSearchModelDto.getProcessDefinitionId(), ProcessField.PROCESS_DEF_ID.getFieldName(), fields);
        // Name, description and initiator are requested as patterns over their subfields rather
        // than as single fields.
        resolveField(processDetailsSearchModelDto.getName(), ProcessField.NAME.getFieldName() + ".*", fields);
        resolveField(processDetailsSearchModelDto.getDescription(), ProcessField.DESCRIPTION.getFieldName() + ".*", fields);
        resolveField(processDetailsSearchModelDto.getInitiator(), ProcessField.INITIATOR.getFieldName() + ".*", fields);
        resolveField(processDetailsSearchModelDto.getCreatedDate(), ProcessField.CREATED_DATE.getFieldName(), fields);
        // The created-date model controls both the created and the started date field, so showing
        // that column adds both.
        resolveField(processDetailsSearchModelDto.getCreatedDate(), ProcessField.STARTED_DATE.getFieldName(), fields);
        // The deadline-days model controls whether the deadline date field is fetched.
        resolveField(processDetailsSearchModelDto.getDeadlineTimeDays(), ProcessField.DEADLINE_DATE.getFieldName(), fields);
    }

    private void prepareActivityFields(ActivityDetailsSearchModelDto activityDetailsSearchModelDto,
                                       List<String> fields) {
        fields.add(ActivityField.ID.getFieldName());
        fields.add(ActivityField.ACTIVITY_DEF_ID.getFieldName());
        fields.add(ActivityField.STATE.getFieldName());
        fields.add(ActivityField.PERFORMER.getFieldName());
        fields.add(ActivityField.REPLACEMENTS.getFieldName() + ".*");
        fields.add(ActivityField.END_DATE.getFieldName());
        fields.add(ActivityField.ACTIVATED_DATE.getFieldName());

        resolveField(activityDetailsSearchModelDto.getName(), ActivityField.NAME.getFieldName() + ".*", fields);
        resolveField(activityDetailsSearchModelDto.getDeadlineName(), ActivityField.DEADLINE_NAME.getFieldName(), fields);
        resolveField(activityDetailsSearchModelDto.getDeadlineTimeDays(), ActivityField.DEADLINE_DATE.getFieldName(), fields);
    }

    /**
     * Needs a non-null value model with a non-null extra model; the column flag is the only
     * condition.
     */
    private void resolveField(ValueSearchModelDto valueSearchModelDto, String fieldName, List<String> fields) {
        if (valueSearchModelDto.getExtraValueSearchModel().isShowColumn()) {
            fields.add(fieldName);
        }
    }

    private void prepareVariablesFields(List<VariableSearchModelDto> variableSearchModelDtos, List<String> fields) {
        variableSearchModelDtos.forEach(
                variable -> {
                    if (variable.getValue().getExtraValueSearchModel().isShowColumn()) {
                        // The array flag picks the prefix: a non-array variable with id "amount"
                        // gives "headerVariables.amount.*", an array one gives
                        // "variableSetVariables.amount.*".
                        boolean isArray = variable.getValue().isArray();
                        fields.add(isArray
                                ? "variableSetVariables." + variable.getId() + ".*"
                                : "headerVariables." + variable.getId() + ".*");
                    }
                }
        );
    }
}
