/*
 * Record that copies the node, transaction and process ids from a LockAttempt.
 */
package com.talrarex.enhydra.shark.distributed;

public record UnlockAwaitAttempt(String nodeId, String transactionId, String processId) {

    public UnlockAwaitAttempt(LockAttempt lockAttempt) {
        this(lockAttempt.nodeId(), lockAttempt.transactionId(), lockAttempt.processId());
    }

}
