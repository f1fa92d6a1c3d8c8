package com.valdador.pwfl.workflow.summary.form;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One item of a summary form row: the id of the variable, variable set (table) or button shown and its
 * type (e.g. VARIABLE_SET, a button type).
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ProcessSummaryFormItem {

	private String id;
	private String type;

}
