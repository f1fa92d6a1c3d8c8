/*
 * An immutable value naming one lock request, made of a node, a transaction and a process. Its
 * constructors build it from a Shark transaction, from a stored await row, or with no process at
 * all.
 */
package com.talrarex.enhydra.shark.distributed;

import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.processlocking.data.ProcessLockAwait;

public record LockAttempt(
    String nodeId,
    String transactionId,
    String processId
) {

  public LockAttempt(String nodeId, String transactionId) {
    this(nodeId, transactionId, "<none>");
  }

  public LockAttempt(String nodeId, SharkTransaction transaction, String processId) {
    this(nodeId, getTransactionDatabaseId(transaction), processId);
  }

  public LockAttempt(ProcessLockAwait processLockAwait) {
    this(processLockAwait.getNodeId(), processLockAwait.getTransactionId(), processLockAwait.getProcessId());
  }

  /**
   * Unwraps the engine transaction into the extended form and uses that form's database id as the
   * transaction id stored in lock rows.
   */
  public static String getTransactionDatabaseId(SharkTransaction transaction) {
    return SharkTransactionInternalUtils.getAsExtendedSharkTransaction(transaction).getTransactionDatabaseId();
  }
}
