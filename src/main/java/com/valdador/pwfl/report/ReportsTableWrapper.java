package com.valdador.pwfl.report;

import com.talrarex.database.ReportsTable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A report as the services hand it out: read-only values of its ReportsTable row. Two wrappers of
 * the same report are equal.
 */
@Getter
@EqualsAndHashCode(of = "id")
public class ReportsTableWrapper {

	private final Long id;
	private final String name;
	private final String description;
	private final String userName;
	private final String reportType;
	private final String reportDefinitionPath;
	private final Long viewId;

	public ReportsTableWrapper(ReportsTable report) {
		this.id = report.getId();
		this.name = report.getReportName();
		this.description = report.getReportDescr();
		this.userName = report.getUserName();
		this.reportType = report.getReportType();
		this.reportDefinitionPath = report.getReportDefinitionPath();
		this.viewId = report.getViewId();
	}
}
