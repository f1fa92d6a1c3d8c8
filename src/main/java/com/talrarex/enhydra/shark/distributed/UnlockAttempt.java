/*
 * Immutable request to unlock a transaction on a node, optionally scoped to one process; the
 * transaction-based constructors resolve the transaction's database id first.
 */
package com.talrarex.enhydra.shark.distributed;

import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;

import org.enhydra.shark.api.SharkTransaction;

public record UnlockAttempt(String nodeId, String transactionId, String processId) {

    public UnlockAttempt(String nodeId, SharkTransaction transaction) {
        this(nodeId, getTransactionDatabaseId(transaction));
    }

    public UnlockAttempt(String nodeId, String transactionId) {
        this(nodeId, transactionId, "<none>");
    }

    public UnlockAttempt(String nodeId, SharkTransaction transaction, String processId) {
        this(nodeId, getTransactionDatabaseId(transaction), processId);
    }

    public static String getTransactionDatabaseId(SharkTransaction transaction) {
        return SharkTransactionInternalUtils.getAsExtendedSharkTransaction(transaction).getTransactionDatabaseId();
    }

    public boolean isProcessSpecific() {
        return !processId.equals("<none>");
    }

}
