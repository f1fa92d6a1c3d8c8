/*
 * Runs a report by evaluating the view it is built on and reshaping that view's result into report
 * columns and rows. The report is fetched from ReportService, its view id is passed to
 * ViewEvaluator, and each view row is rebuilt by walking the view's columns in order. The total
 * count is copied from the view result.
 */
package com.valdador.pwfl.report.search;

import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.report.ReportsTableWrapper;
import com.valdador.pwfl.report.exception.ReportNotFoundException;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.workflow.view.ViewEvaluator;
import com.valdador.pwfl.workflow.view.ViewResult;
import com.valdador.pwfl.workflow.view.ViewResultColumn;
import com.valdador.pwfl.workflow.view.ViewResultColumnValue;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * A view report is the result of the view it is built on: the view's columns by their shown
 * names, each row's values as the view shows them, every row (limit 0).
 */
@Service
@RequiredArgsConstructor
public class ReportExecutorServiceImpl implements ReportExecutorService {

    private final ReportService reportService;
    private final ViewEvaluator viewEvaluator;

    @Override
    public ReportResults executeReport(Long reportId) throws ReportNotFoundException {
        ReportsTableWrapper report = reportService.getReport(reportId);
        // A report with no view id cannot be run this way, so it fails the same way as a missing
        // report.
        if (report == null || report.getViewId() == null) {
            throw new ReportNotFoundException("Report " + reportId + " does not exist");
        }
        ViewResult result = viewEvaluator.evaluate(report.getViewId(), 0, 0, null);
        // One column list drives both the headers and each row's values, so their order must stay
        // the same.
        List<ViewResultColumn> columns = result.getColumns();
        List<ReportResultRow> rows = result.getData().stream()
                .map(row -> new ReportResultRow(columns.stream()
                        .map(column -> {
                            // Values are looked up by column id, so a row missing a column gets a
                            // null in that place instead of shifting later values left.
                            ViewResultColumnValue value = row.getValues().get(column.getId());
                            return new ReportResultValue(value == null ? null : value.getFormattedValue());
                        })
                        .collect(Collectors.toList())))
                .collect(Collectors.toList());
        // Header i and value i of every row refer to the same view column.
        return ReportResults.builder()
                .columns(columns.stream().map(ViewResultColumn::getName).collect(Collectors.toList()))
                .rows(new CountedResult<>(result.getTotal(), rows))
                .build();
    }
}
