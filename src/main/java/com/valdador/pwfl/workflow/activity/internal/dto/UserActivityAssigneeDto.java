/*
 * Immutable view of one activity assignee and their substitutions. It has no setters, so Jackson
 * creates it through the Lombok builder.
 */
package com.valdador.pwfl.workflow.activity.internal.dto;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Getter
@Builder
@Jacksonized
public class UserActivityAssigneeDto {

    private String userId;
    private String fullName;
    private boolean hasAvatar;
    private String backgroundColor;
    private List<UserActivitySubstitutionDto> substitutions;

}
