package com.valdador.pwfl.workflow.view;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * One row of a view result: the process (and activity) it shows, its values by column id and the
 * actions offered on it.
 */
@Getter
@Builder
public class ViewResultRow {

	private final String processDefId;
	private final String processId;
	private final String activityDefId;
	private final String activityId;
	private final Map<String, ViewResultColumnValue> values;
	private final List<ViewResultAction> actions;
}
