package com.valdador.pwfl.elastic.search.field;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Activity fields of the activity index: the id of the result column the field is shown (and
 * sorted) in, and the field's path in the indexed document (ActivityModel.activityDetails).
 * User fields (PERFORMER) hold UserModel objects: searches add ".userId" or ".userName".
 */
@Getter
@AllArgsConstructor
public enum ActivityField {

    ID("activityid", "activityDetails.activityId"),
    ACTIVITY_DEF_ID("activitydefinitionid", "activityDetails.activityDefId"),
    NAME("taskName", "activityDetails.name"),
    STATE("taskStateSelect", "activityDetails.state"),
    PERFORMER("taskUser", "activityDetails.assignments"),
    PERFORMER_ID("taskUser", "activityDetails.assignments.userId"),
    PERFORMER_NAME("taskUser", "activityDetails.assignments.userName"),
    EMPTY_PERFORMER("performer", "activityDetails.performer"),
    REPLACEMENTS("replacements", "activityDetails.replacements"),
    ACTIVATED_DATE("taskStart", "activityDetails.activatedDate"),
    END_DATE("taskFinish", "activityDetails.endDate"),
    DEADLINE_DATE("taskDeadline", "activityDetails.deadlines.date"),
    DEADLINE_NAME("taskDeadlineName", "activityDetails.deadlines.name");

    private final String id;

    private final String fieldName;
}
