/*
 * Translates between header names and column names through a fixed two-way table, built once in
 * the constructor and shared as a Spring singleton bean. Names missing from the table pass through
 * unchanged in both directions. For example, fromHeaderToColumn("procId") gives "processId", while
 * "foo" stays "foo".
 */
package com.valdador.pwfl.search.results;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import org.springframework.stereotype.Component;

@Component
public class HeaderToColumnMapper {

    /**
     * The map is immutable, so concurrent reads need no locking. Because it is a BiMap, every
     * value is unique, which keeps the inverse lookup unambiguous.
     */
    private final BiMap<String, String> mappings;

    public HeaderToColumnMapper() {
        mappings = getActivityAndProcessHeadersMappings();
    }

    public String fromHeaderToColumn(String header) {
        return mappings.getOrDefault(header, header);
    }

    public String fromColumnToHeader(String column) {
        return mappings.inverse().getOrDefault(column, column);
    }

    private BiMap<String, String> getActivityAndProcessHeadersMappings() {
        // build() throws if any key or any value repeats, so each new pair needs names unused on
        // both sides.
        return new ImmutableBiMap.Builder<String, String>()
                .put("procId", "processId")
                .put("procName", "processName")
                .put("procDefId", "processType")
                .put("procDescr", "processDescription")
                .put("procInitiator", "processInitiator")
                .put("procStateSelect", "processState")
                .put("procStart", "processCreatedData")
                .put("procFinish", "processFinishedDate")
                .put("processDeadline", "processDeadlineTimeDays")
                .put("taskName", "activityName")
                .put("taskStateSelect", "activityState")
                .put("taskUser", "activityPerformer")
                .put("taskStart", "activityCreatedDate")
                .put("taskFinish", "activityFinishedDate")
                .put("taskDeadline", "activityDeadlineTimeDays")
                .put("taskDeadlineName", "activityDeadlineName")
                .build();
    }
}
