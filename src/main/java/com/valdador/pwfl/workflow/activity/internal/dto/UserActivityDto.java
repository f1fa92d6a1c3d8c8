/*
 * Immutable summary of one activity and its process for a user, with its fields, assignees and
 * status. Jackson creates it through the Lombok builder.
 */
package com.valdador.pwfl.workflow.activity.internal.dto;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Getter
@Builder
@Jacksonized
public class UserActivityDto {

    private String processId;
    private String processName;
    private String processDescription;
    private String processDefinitionId;
    private String activityId;
    private String activityName;
    private Date activityDate;
    private boolean newActivity;
    private boolean deadlineExceeded;
    private List<UserActivityProcessFieldDto> processFields;
    private List<UserActivityAssigneeDto> assignees;
    private String processKey;
    /**
     * Holds open and finished states as one value, using the set defined in UserActivityStatus.
     */
    private UserActivityStatus status;

}
