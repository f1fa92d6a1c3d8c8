/*
 * Builds the search form for the FINISHED_LAST_7_DAYS view of one process definition. It takes the
 * base models from the configured header fields and limits the activity finish date to a range
 * that starts relative to the current date. It then sorts by that date, newest first, keeps the
 * column visible and presets the state filter to completed. As in the other views, the attached
 * documents column and filter are always offered and process variables start empty.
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
public class FinishedLast7DaysViewDefinitionProvider extends AbstractDynamicViewDefinitionProvider {

    @Override
    public ProcessSearchViewType getType() {
        return ProcessSearchViewType.FINISHED_LAST_7_DAYS;
    }

    @Override
    public SearchFormModelDto buildSearchFormModelDtoForProcessDefId(String processDefId) {
        List<ProcessHeaderField> processHeaderFields = getProcessSearchHeadersForProcessDefId(processDefId);
        ProcessDetailsSearchModelDto processDetailsSearchModel = getProcessDetailsSearchModel(processHeaderFields);
        ActivityDetailsSearchModelDto activityDetailsSearchModel = getActivityDetailsSearchModel(processHeaderFields);
        // The lower bound is an expression evaluated against the current date, and the null upper
        // bound leaves the range open-ended. The helper acts on the finish date slot that the base
        // class has already created.
        valueSearchModelDtoHelper.setFromToFilters(activityDetailsSearchModel.getFinishedDate(), "<CURRENTDATE>-1w", null);
        valueSearchModelDtoHelper.setSortDirection(activityDetailsSearchModel.getFinishedDate(), SortDirection.DESC);
        // Forced visible so that the filtered and sorted date shows even when finish date is not a
        // configured header field.
        valueSearchModelDtoHelper.setShowColumn(activityDetailsSearchModel.getFinishedDate(), true);
        // Combined with the date range, only completed activities inside that range match.
        valueSearchModelDtoHelper.setFilters(activityDetailsSearchModel.getState(), Arrays.asList(ActivityState.COMPLETED.getStateText()));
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
