/*
 * Holds a field's placement on the form creator grid as a column, row and column and row spans,
 * with static helpers to copy a placement and to size the grid. readMaxOccupiedRow gives the last
 * row one placement covers, and computeMinGridRowsFromFields takes the largest such row across the
 * fields' form-creator layouts, never going below the caller's minimum.
 */
package com.valdador.pwfl.applications.appfield;

import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldDefinitionDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FormCreatorLayout {
    public static final int DEFAULT_GRID_ROWS = 10;

    private Integer col;
    private Integer row;
    private Integer colSpan;
    private Integer rowSpan;

    public static FormCreatorLayout copyOf(FormCreatorLayout source) {
        if (source == null) {
            return null;
        }
        // Builds a new instance holding the same four values, so later setter calls on the copy do
        // not change the source.
        return FormCreatorLayout.builder()
            .col(source.getCol())
            .row(source.getRow())
            .colSpan(source.getColSpan())
            .rowSpan(source.getRowSpan())
            .build();
    }

    public static int readMaxOccupiedRow(FormCreatorLayout layout) {
        // A placement with no row or no row span counts as covering no rows.
        if (layout == null || layout.getRow() == null || layout.getRowSpan() == null) {
            return 0;
        }
        // Row spans are inclusive, so row 3 with rowSpan 2 covers rows 3 and 4 and gives 4.
        return layout.getRow() + layout.getRowSpan() - 1;
    }

    public static int computeMinGridRowsFromFields(
        List<ApplicationFieldDefinitionDto> fields,
        int minimumRows
    ) {
        int maxOccupiedRow = 0;
        if (fields != null) {
            for (ApplicationFieldDefinitionDto field : fields) {
                ApplicationFieldConfig config = field.getConfig();
                if (config == null) {
                    continue;
                }
                maxOccupiedRow = Math.max(
                    maxOccupiedRow,
                    readMaxOccupiedRow(config.getFormCreator())
                );
            }
        }
        // A null or empty list, or fields with no placements, give minimumRows; with minimumRows
        // 10 and a field ending at row 12, the result is 12.
        return Math.max(minimumRows, maxOccupiedRow);
    }
}
