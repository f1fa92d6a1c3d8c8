package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto;

import lombok.Value;

/**
 * One cell of an activity finder result row: the view column and its display text.
 */
@Value
public class ActivityViewFinderResultValue {

    String columnId;
    String value;
}
