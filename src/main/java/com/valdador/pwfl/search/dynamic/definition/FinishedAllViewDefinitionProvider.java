/*
 * Builds the search form for the FINISHED_ALL view of one process definition. It starts from the
 * base models built out of the configured header fields. It then presets the activity slots so
 * that completed activities are listed with the newest finish date first and the finish date
 * column visible. The attached documents column and filter are always offered, and process
 * variables start from an empty model.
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
public class FinishedAllViewDefinitionProvider extends AbstractDynamicViewDefinitionProvider {

    @Override
    public ProcessSearchViewType getType() {
        return ProcessSearchViewType.FINISHED_ALL;
    }

    @Override
    public SearchFormModelDto buildSearchFormModelDtoForProcessDefId(String processDefId) {
        List<ProcessHeaderField> processHeaderFields = getProcessSearchHeadersForProcessDefId(processDefId);
        ProcessDetailsSearchModelDto processDetailsSearchModel = getProcessDetailsSearchModel(processHeaderFields);
        ActivityDetailsSearchModelDto activityDetailsSearchModel = getActivityDetailsSearchModel(processHeaderFields);
        // These helper calls work on value models already held by activityDetailsSearchModel. They
        // must therefore come after getActivityDetailsSearchModel, and their effects are carried
        // into the built form.
        valueSearchModelDtoHelper.setSortDirection(activityDetailsSearchModel.getFinishedDate(), SortDirection.DESC);
        // Forced on so that the sorted column shows even when finish date is not a configured
        // header field.
        valueSearchModelDtoHelper.setShowColumn(activityDetailsSearchModel.getFinishedDate(), true);
        // The state filter is preset to a single value, the completed state's text.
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
