/*
 * Sorts a copy of row maps by one property, then returns one page of it: applyPagination calls
 * applySort and slices from the start index to start plus limit, clipped to the row count, leaving
 * the caller's list unreordered.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DataSourcePaginationUtils {

    public static List<Map<String, Object>> applyPagination(List<Map<String, Object>> data, Pagination pagination) {
        List<Map<String, Object>> sortedData = applySort(data, pagination.getSorter());
        return sortedData.subList(pagination.getStart(), Math.min(pagination.getStart() + pagination.getLimit(), sortedData.size()));
    }

    private static List<Map<String, Object>> applySort(List<Map<String, Object>> data, Sorter sorter) {
        List<Map<String, Object>> sortedData = new ArrayList<>(data);
        sortedData.sort((o1, o2) -> {
            Object value1 = o1.get(sorter.getProperty());
            Object value2 = o2.get(sorter.getProperty());
            // Natural order applies when value1 is Comparable and value2 is non-null; otherwise
            // both are compared as strings, where null becomes "null".
            if (value1 instanceof Comparable && value2 != null) {
                return ((Comparable) value1).compareTo(value2);
            }
            return Objects.toString(value1).compareTo(Objects.toString(value2));
        });

        // Descending order reverses the finished ascending sort.
        if (sorter.getDirection() == SortDirection.DESC) {
            Collections.reverse(sortedData);
        }

        return sortedData;
    }

}
