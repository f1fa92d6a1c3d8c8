/*
 * Root of a parsed summary form template, holding its rows in list order.
 */
package com.valdador.pwfl.workflow.summary.form;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class ProcessSummaryFormTemplate {

	private List<ProcessSummaryFormRow> rows;

}
