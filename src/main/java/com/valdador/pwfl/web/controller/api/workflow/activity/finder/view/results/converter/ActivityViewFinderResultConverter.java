/*
 * Turns search hits into finder result DTOs: each hit becomes one row holding its activity and
 * process identifiers plus one value per variable. Each variable name is passed through the
 * injected header-to-column mapper, and each display value is HTML-unescaped. Both entry points
 * use the same per-row mapping: one builds a full list along with a total count, and the other
 * maps a stream lazily.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.converter;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.results.HeaderToColumnMapper;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto.ActivityViewFinderResultValue;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto.ActivityViewFinderResults;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto.ActivityViewFinderResultsRow;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActivityViewFinderResultConverter {

    /**
     * Every row conversion uses this mapper, once per variable, so a row with five variables makes
     * five mapper calls.
     */
    @Autowired
    private HeaderToColumnMapper headerToColumnMapper;

    public ActivityViewFinderResults convert(CountedResult<AdvanceSearchResult> searchResults) {
        // Rows keep the order of getData(). The total is passed on as-is from getTotal() rather
        // than counted from the list, so it need not equal the number of rows.
        List<ActivityViewFinderResultsRow> resultsRows = searchResults.getData().stream()
                .map(this::toAdvanceProcessSearchResultsRow)
                .collect(Collectors.toList());
        return new ActivityViewFinderResults(resultsRows, searchResults.getTotal());
    }

    public Stream<ActivityViewFinderResultsRow> convert(Stream<AdvanceSearchResult> searchResults) {
        // Nothing is converted here. Each row is mapped only when the caller consumes the returned
        // stream, so the mapper calls happen during that consumption.
        return searchResults.map(this::toAdvanceProcessSearchResultsRow);
    }

    private ActivityViewFinderResultsRow toAdvanceProcessSearchResultsRow(AdvanceSearchResult advanceSearchResult) {
        // The row's values list keeps the variables in the order they come from getAlVariables().
        List<ActivityViewFinderResultValue> values = advanceSearchResult.getAlVariables().stream()
                .map(this::toAdvanceProcessSearchResultValue)
                .collect(Collectors.toList());
        return ActivityViewFinderResultsRow.builder()
                .activityDefinitionId(advanceSearchResult.getActivityDefinitionId())
                .activityId(advanceSearchResult.getActivityId())
                .processDefinitionId(advanceSearchResult.getProcessDefinitionId())
                .processId(advanceSearchResult.getProcessId())
                .values(values)
                .build();
    }

    /**
     * Variable names are mapped from header form to column form. Display values are
     * HTML-unescaped, so "&amp;" becomes "&". A null display value stays null.
     */
    private ActivityViewFinderResultValue toAdvanceProcessSearchResultValue(AdvanceSearchResult.AdvanceVariable advanceVariable) {
        return new ActivityViewFinderResultValue(
                headerToColumnMapper.fromHeaderToColumn(advanceVariable.getName()),
                StringEscapeUtils.unescapeHtml4(advanceVariable.getDisplayValue()));
    }

}
