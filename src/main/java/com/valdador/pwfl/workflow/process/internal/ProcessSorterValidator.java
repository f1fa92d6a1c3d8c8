/*
 * Checks client-supplied sort properties against the fixed process columns and the ids of the
 * given process indexes, and rewrites each property to its canonical spelling. Matching ignores
 * case and surrounding blanks. An unknown property rejects the whole request.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.workflow.process.ProcessIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

final class ProcessSorterValidator {

    private static final Set<String> FIXED_COLUMNS = Set.of("processid", "idxid", "idxprocessid");

    private ProcessSorterValidator() {
    }

    /**
     * Null sorters and sorters with a blank property are dropped silently. Null or empty input
     * yields an empty immutable list.
     */
    static List<Sorter> validate(List<Sorter> sorters, List<ProcessIndex> indexes) {
        if (CollectionUtils.isEmpty(sorters)) {
            return List.of();
        }

        Map<String, String> allowedColumns = allowedColumns(indexes);
        return sorters.stream()
            .filter(sorter -> sorter != null && StringUtils.isNotBlank(sorter.getProperty()))
            .map(sorter -> sanitize(sorter, allowedColumns))
            .toList();
    }

    private static Sorter sanitize(Sorter sorter, Map<String, String> allowedColumns) {
        // For example, " IdxId " normalizes to "idxid" and maps to "idxid"; "customername" maps to
        // "CustomerName" when an index has that id.
        String canonical = allowedColumns.get(normalize(sorter.getProperty()));
        if (canonical == null) {
            throw new IllegalArgumentException("Unknown process index sort property: " + sorter.getProperty());
        }
        // A missing direction defaults to ascending.
        return new Sorter(canonical, Optional.ofNullable(sorter.getDirection()).orElse(SortDirection.ASC));
    }

    private static Map<String, String> allowedColumns(List<ProcessIndex> indexes) {
        Map<String, String> allowed = new HashMap<>();
        FIXED_COLUMNS.forEach(column -> allowed.put(normalize(column), column));
        if (CollectionUtils.isNotEmpty(indexes)) {
            // An index id that normalizes to the same key as a fixed column or an earlier index
            // replaces that entry's canonical spelling.
            indexes.forEach(index -> allowed.put(normalize(index.getId()), index.getId()));
        }
        return allowed;
    }

    private static String normalize(String column) {
        // Locale.ROOT keeps lower-casing independent of the server's default locale.
        return column.trim().toLowerCase(Locale.ROOT);
    }
}
