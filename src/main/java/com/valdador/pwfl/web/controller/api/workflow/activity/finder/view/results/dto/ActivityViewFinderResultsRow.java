package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * One activity found through a view, with the values of the view's columns.
 */
@Getter
@Builder
public class ActivityViewFinderResultsRow {

    private final String processId;
    private final String processDefinitionId;
    private final String activityId;
    private final String activityDefinitionId;
    private final List<ActivityViewFinderResultValue> values;
}
