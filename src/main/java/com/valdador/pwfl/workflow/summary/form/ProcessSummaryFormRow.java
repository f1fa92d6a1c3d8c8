/*
 * One row of a summary form template, holding a pack string and its list of form items.
 */
package com.valdador.pwfl.workflow.summary.form;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ProcessSummaryFormRow {

	private String pack;
	private List<ProcessSummaryFormItem> items;

}
