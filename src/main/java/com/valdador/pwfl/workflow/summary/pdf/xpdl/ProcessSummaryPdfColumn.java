/*
 * Holds one column of a summary PDF table: the variable it shows, whether it is hidden, an
 * empty-column flag and its cell values, with unknown JSON properties ignored.
 */
package com.valdador.pwfl.workflow.summary.pdf.xpdl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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
public class ProcessSummaryPdfColumn {

    String varId;
    boolean hidden;
    boolean emptyColumn = false;
    String[] values;

    /**
     * Leaves values null and emptyColumn false, while the all-args constructor sets all four
     * fields.
     */
    public ProcessSummaryPdfColumn(String varId, boolean hidden) {
        this.varId = varId;
        this.hidden = hidden;
    }
}
