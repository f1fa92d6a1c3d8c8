package com.valdador.pwfl.report;

import com.talrarex.database.AdvanceSearchVariableTable;

import lombok.Getter;

/**
 * A variable of a report: an active search variable of the view the report is made on; sortType
 * "username" marks a parameter filled with the logged user's name.
 */
@Getter
public class ReportVariableTableWrapper {

	private final String name;
	private final String sortType;

	public ReportVariableTableWrapper(AdvanceSearchVariableTable variable) {
		this.name = variable.getName();
		this.sortType = variable.getSortType();
	}
}
