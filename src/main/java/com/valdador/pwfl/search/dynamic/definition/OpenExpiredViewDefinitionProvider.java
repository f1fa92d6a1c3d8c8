/*
 * Builds the search form for the OPEN_EXPIRED view of one process definition. It starts like
 * OPEN_ALL, with newest-created activities first and the state filter preset to running and
 * not-started. It then hides that state filter and constrains the activity deadline days. The
 * deadline column is forced visible, the attached documents column and filter are always offered,
 * and process variables start from an empty model.
 */
package com.valdador.pwfl.search.dynamic.definition;

import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewType;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessVariablesSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class OpenExpiredViewDefinitionProvider extends AbstractDynamicViewDefinitionProvider {

    @Override
    public ProcessSearchViewType getType() {
        return ProcessSearchViewType.OPEN_EXPIRED;
    }

    @Override
    public SearchFormModelDto buildSearchFormModelDtoForProcessDefId(String processDefId) {
        List<ProcessHeaderField> processHeaderFields = getProcessSearchHeadersForProcessDefId(processDefId);
        ProcessDetailsSearchModelDto processDetailsSearchModel = getProcessDetailsSearchModel(processHeaderFields);
        ActivityDetailsSearchModelDto activityDetailsSearchModel = getActivityDetailsSearchModel(processHeaderFields);
        valueSearchModelDtoHelper.setSortDirection(activityDetailsSearchModel.getCreatedDate(), SortDirection.DESC);
        valueSearchModelDtoHelper.setFilters(activityDetailsSearchModel.getState(), Arrays.asList(ActivityState.RUNNING.getStateText(), ActivityState.NOT_STARTED.getStateText()));
        // Hides the state filter from the form while keeping the preset values, so the open states
        // still apply.
        valueSearchModelDtoHelper.setShowFilter(activityDetailsSearchModel.getState(), false);
        // When configured, the deadline slot was built in range mode by the base class. Here its
        // range gets a lower bound of 0 and no upper bound.
        valueSearchModelDtoHelper.setFromToFilters(activityDetailsSearchModel.getDeadlineTimeDays(), "0", null);
        // Forced visible so the constrained deadline shows even when it is not a configured header
        // field.
        valueSearchModelDtoHelper.setShowColumn(activityDetailsSearchModel.getDeadlineTimeDays(), true);
        ExtrasSearchModelDto extrasSearchModelDto = new ExtrasSearchModelDto();
        extrasSearchModelDto.setShowAttachedDocuments(valueSearchModelDtoFactory.buildShowColumnAndShowFilter());
        return SearchFormModelDto.builder()
                .activityDetailsSearchModel(activityDetailsSearchModel)
                .extrasSearchModel(extrasSearchModelDto)
                .processDetailsSearchModel(processDetailsSearchModel)
                .processVariablesSearchModel(new ProcessVariablesSearchModelDto())
                .dynamicView(true)
                .build();
    }

}
