/*
 * Defines the contract for running a stored report by its id and returning its result columns and
 * rows.
 */
package com.valdador.pwfl.report.search;

import com.valdador.pwfl.report.exception.ReportNotFoundException;

public interface ReportExecutorService {

    ReportResults executeReport(Long reportId) throws ReportNotFoundException;

}
