/*
 * Builds a report of a predicted lock cycle among process locks and logs it as one error entry,
 * either between local threads or between distributed locking transactions. Each method first
 * snapshots the walked participants into dumps. It then groups the held process ids by holder,
 * keeping only holders that were walked. It writes a section per holder showing what it waits on
 * and what it holds, followed by stack traces, with both sections sorted by holder.
 */
package com.talrarex.enhydra.shark;

import com.talrarex.enhydra.shark.distributed.LockAttempt;
import com.talrarex.enhydra.shark.distributed.LockingTransaction;
import com.talrarex.enhydra.shark.distributed.TransactionDump;
import com.talrarex.enhydra.shark.distributed.TransactionState;
import com.valdador.pwfl.util.Maps;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessDeadlockLogger {

    private static final Logger log = LoggerFactory.getLogger(ProcessDeadlockLogger.class);

    /**
     * Reports a thread-level cycle: locks maps a process id to its holder thread, awaitingLocks
     * maps a thread id to the process id it waits for, and walkedThreads are the threads found on
     * the cycle.
     */
    public static void logProcessDeadlock(String newLockProcessId, Map<String, Thread> locks,
            Map<Long, String> awaitingLocks, List<Thread> walkedThreads) {

        Thread currentThread = Thread.currentThread();
        // Stack traces are captured here, once per walked thread; toMap throws
        // IllegalStateException if the same thread id appears twice.
        Map<Long, ThreadDump> threadInfoMap = walkedThreads.stream()
                .collect(Collectors.toMap(Thread::getId, ThreadDump::new));

        // Locks held by threads outside the walk are dropped; e.g. {p1->T1, p2->T2, p3->T9} with
        // T1 and T2 walked gives {T1:[p1], T2:[p2]}.
        Map<Long, LinkedList<String>> threadLockedProcessIds = locks.entrySet().stream()
                .filter(entry -> threadInfoMap.containsKey(entry.getValue().getId()))
                .collect(Collectors.groupingBy((entry) -> entry.getValue().getId(),
                        Collectors.mapping(Map.Entry::getKey, Collectors.toCollection(LinkedList::new))));

        StringBuilder deadlockMessageBuilder = new StringBuilder(1000);
        deadlockMessageBuilder.append(String.format(
                "Deadlock attempt occurred by thread (id: %d, name: %s) on process id \"%s\"\n\n",
                currentThread.getId(), currentThread.getName(), newLockProcessId));
        deadlockMessageBuilder.append("Predicted thread process id locks:\n");
        threadLockedProcessIds.entrySet().stream()
                .sorted(Map.Entry.<Long, LinkedList<String>>comparingByKey())
                .forEach(Maps.consumeEntries((lockingThreadId, lockedProcessIds) -> {
                    final ThreadDump lockingThreadDump = threadInfoMap.get(lockingThreadId);
                    String lockingThreadName = lockingThreadDump.getName();
                    deadlockMessageBuilder.append(String.format("\nThread id=%d name=%s:\n",
                            lockingThreadId, lockingThreadName));
                    // A wait recorded in awaitingLocks is printed first; otherwise, for the
                    // current thread, the attempt on newLockProcessId is printed with a > marker.
                    // Continuing the example, if T2 waits for p1 and T1 is current asking for p2,
                    // T1 shows "> waiting: p2, locked: p1" and T2 shows "waiting: p1, locked: p2".
                    String awaitingLockProcessId = awaitingLocks.get(lockingThreadId);
                    if (awaitingLockProcessId != null) {
                        deadlockMessageBuilder.append("\twaiting: ");
                        deadlockMessageBuilder.append(awaitingLockProcessId);
                        deadlockMessageBuilder.append("\n");
                    } else if (lockingThreadId == currentThread.getId()) {
                        deadlockMessageBuilder.append("\t> waiting: ");
                        deadlockMessageBuilder.append(newLockProcessId);
                        deadlockMessageBuilder.append("\n");
                    }
                    for (String lockedProcessId : lockedProcessIds) {
                        deadlockMessageBuilder.append("\tlocked: ");
                        deadlockMessageBuilder.append(lockedProcessId);
                        deadlockMessageBuilder.append("\n");
                    }
                }));

        deadlockMessageBuilder.append("\nPredicted deadlocked threads stacktrace:\n");
        // Only threads holding at least one lock get a stack trace; a walked thread holding
        // nothing appears in neither section.
        threadLockedProcessIds.keySet().stream().map(threadInfoMap::get)
                .sorted(Comparator.comparing(ThreadDump::getId)).forEachOrdered((threadDump) -> {
                    deadlockMessageBuilder.append(String.format("\nThread id=%d name=%s:\n",
                            threadDump.getId(), threadDump.getName()));
                    deadlockMessageBuilder.append(threadDump.getStackTrace());
                });

        // Logged as a single message so the whole report stays together in the log.
        log.error(deadlockMessageBuilder.toString());
    }

    /**
     * Same report for distributed locking, with transactions in place of threads;
     * currentTransactions supplies the state for a transaction's dump when one is known.
     */
    public static void logDistributedProcessDeadlock(LockAttempt newLockAttempt,
            Map<String, LockingTransaction> locks, Map<LockingTransaction, String> awaitingLocks,
            Map<LockingTransaction, TransactionState> currentTransactions,
            List<LockingTransaction> walkedTransactions) {

        // Built from the attempt only to compare against holders by equals, so the > marker
        // depends on LockingTransaction equality.
        LockingTransaction currentLockingTransaction = new LockingTransaction(newLockAttempt);
        Map<LockingTransaction, TransactionDump> transactionInfoMap = walkedTransactions.stream()
                .collect(Collectors.toMap(Function.identity(), (trx) -> currentTransactions
                        .containsKey(trx) ? new TransactionDump(trx, currentTransactions.get(trx))
                                : new TransactionDump(trx)));

        Map<LockingTransaction, LinkedList<String>> transactionLockedProcessIds = locks.entrySet()
                .stream().filter(entry -> transactionInfoMap.containsKey(entry.getValue()))
                .collect(Collectors.groupingBy(Map.Entry::getValue,
                        Collectors.mapping(Map.Entry::getKey, Collectors.toCollection(LinkedList::new))));

        StringBuilder deadlockMessageBuilder = new StringBuilder(1000);
        deadlockMessageBuilder.append(String.format("Deadlock attempt occurred on %s\n\n",
                newLockAttempt));
        deadlockMessageBuilder.append("Predicted transaction process id locks:\n");
        transactionLockedProcessIds.entrySet().stream()
                .sorted(Map.Entry.<LockingTransaction, LinkedList<String>>comparingByKey())
                .forEach(Maps.consumeEntries((lockingTransaction, lockedProcessIds) -> {
                    deadlockMessageBuilder.append(String.format("\n%s:\n", lockingTransaction));
                    String awaitingLockProcessId = awaitingLocks.get(lockingTransaction);
                    // Unlike the thread case, the current transaction is marked only when
                    // awaitingLocks already holds its wait; with no entry, no waiting line is
                    // printed for it.
                    if (awaitingLockProcessId != null) {
                        if (lockingTransaction.equals(currentLockingTransaction)) {
                            deadlockMessageBuilder.append("\t> waiting: ");
                        } else {
                            deadlockMessageBuilder.append("\twaiting: ");
                        }
                        deadlockMessageBuilder.append(awaitingLockProcessId);
                        deadlockMessageBuilder.append("\n");
                    }
                    for (String lockedProcessId : lockedProcessIds) {
                        deadlockMessageBuilder.append("\tlocked: ");
                        deadlockMessageBuilder.append(lockedProcessId);
                        deadlockMessageBuilder.append("\n");
                    }
                }));

        deadlockMessageBuilder.append("\nPredicted deadlocked transactions stacktrace:\n");
        // Sorted by the transaction itself, matching the order of the first section.
        transactionLockedProcessIds.keySet().stream().map(transactionInfoMap::get)
                .sorted(Comparator.comparing(TransactionDump::getLockingTransaction))
                .forEachOrdered((transactionDump) -> {
                    deadlockMessageBuilder.append(String.format("\n%s:\n",
                            transactionDump.getThreadDescription()));
                    deadlockMessageBuilder.append(transactionDump.getStackTrace());
                });

        log.error(deadlockMessageBuilder.toString());
    }

    /**
     * Copy of a thread's id, name and stack trace taken at construction, so later changes to the
     * thread do not alter the report.
     */
    private static class ThreadDump {
        @Getter
        private final long id;
        @Getter
        private final String name;
        @Getter
        private final String stackTrace;

        public ThreadDump(Thread thread) {
            this.id = thread.getId();
            this.name = thread.getName();
            StringBuilder stackTraceBuilder = new StringBuilder();
            // Each frame is written like a standard Java stack trace line, tab-indented and
            // prefixed with "at"; a terminated thread yields an empty trace.
            for (StackTraceElement stackTraceElement : thread.getStackTrace()) {
                stackTraceBuilder.append('\t');
                stackTraceBuilder.append("at ");
                stackTraceBuilder.append(stackTraceElement.toString());
                stackTraceBuilder.append('\n');
            }
            this.stackTrace = stackTraceBuilder.toString();
        }
    }
}
