package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.assignment.TransferType;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user who handed an activity of an assignee on (delegation), with the kind of the hand-over;
 * substitutionType is null when the stored transfer type is unknown.
 */
@Getter
@AllArgsConstructor
public class UserActivitySubstitution {

    private final String userId;
    private final TransferType substitutionType;

}
