/*
 * Builds a readable snapshot of a locking transaction for diagnostics. It holds either the current
 * stack of the thread that owns the transaction, or an external placeholder when no local thread
 * is given, plus a one-line description of the thread and the transaction.
 */
package com.talrarex.enhydra.shark.distributed;

import lombok.Getter;

public class TransactionDump {

    @Getter
    private final LockingTransaction lockingTransaction;
    @Getter
    private final String stackTrace;
    @Getter
    private final String threadDescription;

    public TransactionDump(LockingTransaction lockingTransaction, TransactionState state) {
        this.lockingTransaction = lockingTransaction;
        Thread thread = state.getThread();
        StringBuilder stackTrace = new StringBuilder();
        // Each frame becomes a tab, "at ", the frame and a newline, as in a Java stack trace. A
        // thread that is no longer alive gives an empty trace.
        for (StackTraceElement element : thread.getStackTrace()) {
            stackTrace.append("\tat ");
            stackTrace.append(element.toString());
            stackTrace.append('\n');
        }
        this.stackTrace = stackTrace.toString();
        threadDescription = String.format("Thread id: %s, thread name: %s -> %s", thread.getId(),
                thread.getName(), lockingTransaction);
    }

    public TransactionDump(LockingTransaction lockingTransaction) {
        this.lockingTransaction = lockingTransaction;
        stackTrace = "\t<external>\n";
        threadDescription = String.format("<external> -> %s", lockingTransaction);
    }

}
