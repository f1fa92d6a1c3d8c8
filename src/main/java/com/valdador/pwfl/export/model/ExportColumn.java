/*
 * Named export column holding its row values, which are validated when the column is built.
 */
package com.valdador.pwfl.export.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

import org.springframework.util.Assert;

@Builder
@Getter
public class ExportColumn {
    private String name;
    private List<ExportRow> rows;

    /**
     * Lombok's builder goes through this constructor, so build() rejects a null name, a null rows
     * list, or any row with a null value by throwing IllegalArgumentException.
     */
    private ExportColumn(String name, List<ExportRow> rows) {
        Assert.isTrue(name != null, "[Assertion failed] - this expression must be true");
        Assert.isTrue(rows != null, "[Assertion failed] - this expression must be true");
        Assert.isTrue(!rows.stream().anyMatch(row -> row.getValue() == null),
                "[Assertion failed] - this expression must be true");
        
        this.name = name;
        this.rows = rows;
    }
}
