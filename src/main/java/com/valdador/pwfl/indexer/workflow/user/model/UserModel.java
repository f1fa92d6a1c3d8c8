package com.valdador.pwfl.indexer.workflow.user.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

/**
 * A user as stored in an indexed process or activity (initiator, assignees); equal by id and name.
 */
@Value
@Builder
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
public class UserModel {

    Long userId;
    String userName;
}
