package com.valdador.pwfl.datasource.rest;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sorting bound from the request parameters "property" and "direction" (ASC or DESC, ascending when
 * not given).
 */
@Data
@NoArgsConstructor
public class SortDto {

    private String property;
    private SortDirection direction;

    /**
     * The sorter, or null when no property is given.
     */
    public Sorter getSorter() {
        if (property == null) {
            return null;
        }
        return new Sorter(property, direction != null ? direction : SortDirection.ASC);
    }
}
