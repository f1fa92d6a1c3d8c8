package com.valdador.pwfl.administration.user;

import java.util.Collections;
import java.util.List;

/**
 * Outcome of detaching users from a group: who was detached and who was skipped (a user keeps at
 * least one group).
 */
public record GroupUsersDetachResult(List<String> detachedUserNames, List<String> skippedUserNames) {

    public static GroupUsersDetachResult empty() {
        return new GroupUsersDetachResult(Collections.emptyList(), Collections.emptyList());
    }
}
