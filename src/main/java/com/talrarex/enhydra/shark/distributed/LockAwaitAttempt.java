/*
 * Holds the same three fields as LockAttempt, for an await, and can be built by copying them from
 * a LockAttempt.
 */
package com.talrarex.enhydra.shark.distributed;

public record LockAwaitAttempt(
  String nodeId,
  String transactionId,
  String processId
) {

  public LockAwaitAttempt(LockAttempt lockAttempt) {
    this(lockAttempt.nodeId(), lockAttempt.transactionId(), lockAttempt.processId());
  }
}
