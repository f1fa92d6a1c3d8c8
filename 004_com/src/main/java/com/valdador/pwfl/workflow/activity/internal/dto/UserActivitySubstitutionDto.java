package com.valdador.pwfl.workflow.activity.internal.dto;

import com.valdador.pwfl.workflow.assignment.TransferType;

import lombok.Builder;
import lombok.Getter;

/**
 * Built only by the builder and read-only afterwards; substitutionType may be null if omitted.
 */
@Getter
@Builder
public class UserActivitySubstitutionDto {

    private String userId;
    private String fullName;
    private TransferType substitutionType;

}
