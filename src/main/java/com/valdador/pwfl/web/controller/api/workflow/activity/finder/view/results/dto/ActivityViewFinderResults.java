package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One page of activities found through a view and the number of all found.
 */
@Getter
@AllArgsConstructor
public class ActivityViewFinderResults {

    private final List<ActivityViewFinderResultsRow> rows;
    private final long total;
}
