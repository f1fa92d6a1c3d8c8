/*
 * Immutable record of one substitute for an assignee, with the transfer type; Jackson creates it
 * through the Lombok builder.
 */
package com.valdador.pwfl.workflow.activity.internal.dto;

import com.valdador.pwfl.workflow.assignment.TransferType;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Getter
@Builder
@Jacksonized
public class UserActivitySubstitutionDto {

    private String userId;
    private String fullName;
    private TransferType substitutionType;

}
