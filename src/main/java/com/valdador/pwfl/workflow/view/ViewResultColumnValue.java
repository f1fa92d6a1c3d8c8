package com.valdador.pwfl.workflow.view;

import lombok.Builder;
import lombok.Getter;

/**
 * A value of a view result row in one column: the typed value and its text as shown.
 */
@Getter
@Builder
public class ViewResultColumnValue {

	private final String columnId;
	private final Object value;
	private final String formattedValue;
}
