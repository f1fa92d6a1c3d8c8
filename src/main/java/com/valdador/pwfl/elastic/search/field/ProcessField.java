package com.valdador.pwfl.elastic.search.field;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Process fields of the process index: the id a view or search form uses for the field, and the
 * field's path in the indexed document (ProcessModel.processDetails).
 */
@Getter
@AllArgsConstructor
public enum ProcessField {

    ID("processId", "processDetails.processId"),
    PACKAGE_ID("packageId", "processDetails.packageId"),
    PACKAGE_VERSION("packageVersion", "processDetails.packageVersion"),
    PROCESS_DEF_ID("processDefinitionId", "processDetails.processDefId"),
    NAME("name", "processDetails.name"),
    DESCRIPTION("description", "processDetails.description"),
    STATE("state", "processDetails.state"),
    CREATED_DATE("createdDate", "processDetails.createdDate"),
    STARTED_DATE("startedDate", "processDetails.startedDate"),
    END_DATE("finishedDate", "processDetails.endDate"),
    DEADLINE_DATE("deadlineTimeDays", "processDetails.deadlineDate"),
    INITIATOR("initiatorId", "processDetails.initiator"),
    INITIATOR_NAME("initiator", "processDetails.initiator.userName");

    private final String id;

    private final String fieldName;
}
