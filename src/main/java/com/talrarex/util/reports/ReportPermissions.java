package com.talrarex.util.reports;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.util.SpringContext;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Report permissions of a user: creating reports, and reading a given report.
 */
public class ReportPermissions {

	private static final Logger log = Logger.getLogger(ReportPermissions.class);

	/**
	 * Without a report id: whether the user may create reports (the reports right, full or
	 * partial, of his own or of one of his groups). With a report id: whether the report is his or
	 * is shared with him. A failure reading the rights gives false.
	 */
	public static boolean reportPermissions(String userName, String reportId) {
		if (reportId == null) {
			try {
				int right = Authorization.checkRight(RightTreeBuilder.builder().system().reports().build(), userName, false, false);
				return right == Authorization.nFULL || right == Authorization.nPART;
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
				return false;
			}
		}
		return SpringContext.getBean(ReportService.class).hasRightsToReport(userName, reportId);
	}
}
