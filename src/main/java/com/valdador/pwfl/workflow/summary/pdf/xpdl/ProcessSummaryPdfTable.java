/*
 * Describes one table in a summary PDF: its id, its name and translated name, its ordered list of
 * columns, and a nested string-keyed translations map, with unknown JSON properties ignored.
 */
package com.valdador.pwfl.workflow.summary.pdf.xpdl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcessSummaryPdfTable {

    String id;
    String name;
    String translatedName;
    List<ProcessSummaryPdfColumn> columns;
    Map<String, Map<String, String>> translations;
}
