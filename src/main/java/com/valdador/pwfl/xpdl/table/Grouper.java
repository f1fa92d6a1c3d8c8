package com.valdador.pwfl.xpdl.table;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Grouping of the rows of a {@link Table} by one column, in the given direction.
 */
@Data
@AllArgsConstructor
public class Grouper {
    private String columnId;
    private String direction;
}
