/*
 * Holds one row of report output as an ordered list of cell values.
 */
package com.valdador.pwfl.report.search;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ReportResultRow {

    /**
     * Cells are kept in list order, presumably matching the column order in ReportResults.
     */
    private List<ReportResultValue> values;

}
