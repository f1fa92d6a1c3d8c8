/*
 * Builds the search form for the OPEN_ALL view of one process definition. It takes the process and
 * activity models built from the configured header fields. It then sorts activities by creation
 * date, newest first, and presets the state filter to running and not-started activities. Unlike
 * the finished views, it forces no column visible, so the visible columns follow the configuration
 * alone. The attached documents column and filter are always offered, and process variables start
 * from an empty model.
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
public class OpenAllViewDefinitionProvider extends AbstractDynamicViewDefinitionProvider {

    @Override
    public ProcessSearchViewType getType() {
        return ProcessSearchViewType.OPEN_ALL;
    }

    @Override
    public SearchFormModelDto buildSearchFormModelDtoForProcessDefId(String processDefId) {
        List<ProcessHeaderField> processHeaderFields = getProcessSearchHeadersForProcessDefId(processDefId);
        ProcessDetailsSearchModelDto processDetailsSearchModel = getProcessDetailsSearchModel(processHeaderFields);
        ActivityDetailsSearchModelDto activityDetailsSearchModel = getActivityDetailsSearchModel(processHeaderFields);
        // Applied to the created date slot that the base class has already filled, so it works
        // whether or not created date is configured.
        valueSearchModelDtoHelper.setSortDirection(activityDetailsSearchModel.getCreatedDate(), SortDirection.DESC);
        // Two state texts are listed, so an activity in either state matches.
        valueSearchModelDtoHelper.setFilters(activityDetailsSearchModel.getState(), Arrays.asList(ActivityState.RUNNING.getStateText(), ActivityState.NOT_STARTED.getStateText()));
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
