/*
 * Carries the cell texts of one streamed row, in column order; building it with null values throws
 * a NullPointerException.
 */
package com.valdador.pwfl.export.model.stream;

import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class StreamExportRow {
    private List<String> values;

    private StreamExportRow(List<String> values) {
        this.values = Objects.requireNonNull(values);
    }
}
