/*
 * Identifies a transaction across the cluster by node id plus transaction id. It can be built from
 * a lock row, an await row, or a lock or unlock attempt. Record equality on both fields lets the
 * deadlock check use it as a map key and match a lock holder to the same transaction's await.
 */
package com.talrarex.enhydra.shark.distributed;

import org.enhydra.shark.processlocking.data.ProcessLock;
import org.enhydra.shark.processlocking.data.ProcessLockAwait;

public record LockingTransaction(
    String nodeId,
    String transactionId
)
    implements Comparable<LockingTransaction>
{

  public LockingTransaction(ProcessLock processLock) {
    this(processLock.getNodeId(), processLock.getTransactionId());
  }

  public LockingTransaction(ProcessLockAwait processLockAwait) {
    this(processLockAwait.getNodeId(), processLockAwait.getTransactionId());
  }

  public LockingTransaction(LockAttempt lockAttempt) {
    this(lockAttempt.nodeId(), lockAttempt.transactionId());
  }

  public LockingTransaction(UnlockAttempt unlockAttempt) {
    this(unlockAttempt.nodeId(), unlockAttempt.transactionId());
  }

  /**
   * Orders by node id first, then by transaction id. Comparing with a null field on either side
   * throws NullPointerException.
   */
  @Override
  public int compareTo(LockingTransaction o) {
    int comparedNodeIds = nodeId.compareTo(o.nodeId);
    if (comparedNodeIds != 0) {
      return comparedNodeIds;
    }
    return transactionId.compareTo(o.transactionId);
  }
}
