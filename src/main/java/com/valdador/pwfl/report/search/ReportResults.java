/*
 * Bundles a report's column names with its rows, which are wrapped in a CountedResult; a no-args
 * instance starts with an empty column list and an empty row result.
 */
package com.valdador.pwfl.report.search;

import com.valdador.pwfl.search.CountedResult;

import java.util.ArrayList;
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
public class ReportResults {

    private List<String> columns = new ArrayList<>();

    private CountedResult<ReportResultRow> rows = new CountedResult<>();
}
