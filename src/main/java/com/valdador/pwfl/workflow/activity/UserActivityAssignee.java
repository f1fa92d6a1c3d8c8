package com.valdador.pwfl.workflow.activity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One assignee of a user activity with the substitutions (delegations) that lead to him.
 */
@Getter
@AllArgsConstructor
public class UserActivityAssignee {

    private final String userId;
    private final List<UserActivitySubstitution> substitutions;

}
