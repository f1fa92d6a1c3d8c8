/*
 * Mutable holder for one activity's assignment data, made by the builder or either constructor and
 * changed through setters.
 */
package com.valdador.pwfl.workflow.activity.internal.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ActivityAssignmentDto {

    private String activityId;
    private String activityName;
    /**
     * This is a primitive long, so it reads zero until it is set.
     */
    private long assignDate;
    private boolean assigned;
    private String assignees;
    private List<String> assigneesLogins;

}
