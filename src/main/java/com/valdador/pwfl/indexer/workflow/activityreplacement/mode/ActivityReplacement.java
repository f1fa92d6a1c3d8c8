package com.valdador.pwfl.indexer.workflow.activityreplacement.mode;

import com.valdador.pwfl.workflow.assignment.TransferType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;

/**
 * A delegation of an activity as stored in the activity index: the user the activity was taken
 * from, the user it was handed to (ids and names) and the kind of transfer.
 */
@Value
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
public class ActivityReplacement {

    Long userId;
    String userName;
    Long delegatedUserId;
    String delegatedUserName;
    TransferType transferType;
}
