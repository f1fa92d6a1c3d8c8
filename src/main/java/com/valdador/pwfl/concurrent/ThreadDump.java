/*
 * Holds one thread's data for a dump: its id, its JVM ThreadInfo (null once the thread has ended),
 * the deadlock flag and its tracked ThreadState. A one-line description and the stack trace text
 * are computed once in the constructor, and Lombok generates getters for all fields.
 */
package com.valdador.pwfl.concurrent;

import com.valdador.pwfl.enhydra.shark.state.ThreadState;
import com.valdador.pwfl.util.ThreadUtils;

import java.lang.management.ThreadInfo;

import lombok.Getter;

@Getter
class ThreadDump {

    private long threadId;
    private ThreadInfo threadInfo;
    private boolean deadlocked;
    private ThreadState threadState;

    private String shortDescription;
    private String verboseStacktrace;

    /**
     * The fields are assigned before the two generate calls because both read them. threadState
     * must be non-null, since the description calls its methods.
     */
    public ThreadDump(long threadId, ThreadInfo threadInfo, boolean deadlocked, ThreadState threadState) {
        this.threadId = threadId;
        this.threadInfo = threadInfo;
        this.deadlocked = deadlocked;
        this.threadState = threadState;

        this.shortDescription = generateShortDescription();
        this.verboseStacktrace = generateVerboseStacktrace();
    }

    public boolean isThreadDead() {
        return threadInfo == null;
    }

    /**
     * Produces, for example, "(dangerous state) threadId: 42 (dead), sharkTx: 1 (awaiting),
     * sharkUserTx: 0, processLocks: 2, hikariConnections: 0". A live thread shows its quoted name
     * in place of "(dead)".
     */
    private String generateShortDescription() {
        final StringBuilder stringBuilder = new StringBuilder(60);

        if (threadState.hasDangerousState()) {
            stringBuilder.append("(dangerous state) ");
        }

        stringBuilder.append("threadId: ").append(threadId);
        if (!isThreadDead()) {
            stringBuilder
                    .append(", threadName: \"")
                    .append(threadInfo.getThreadName())
                    .append("\"");
        } else {
            stringBuilder.append(" (dead)");
        }

        stringBuilder
                .append(", sharkTx: ")
                .append(threadState.getAllocatedSharkTransactionsCount())
                .append(threadState.isAwaitingSharkTransaction() ? " (awaiting)" : "")

                .append(", sharkUserTx: ")
                .append(threadState.getAllocatedSharkUserTransactionsCount())
                .append(threadState.isAwaitingSharkUserTransaction() ? " (awaiting)" : "")

                .append(", processLocks: ")
                .append(threadState.getAllocatedProcessLocksCount())
                .append(threadState.isAwaitingProcessLock() ? " (awaiting)" : "")

                .append(", hikariConnections: ")
                .append(threadState.getAllocatedHikariConnectionsCount())
                .append(threadState.isAwaitingHikariConnection() ? " (awaiting)" : "");

        return stringBuilder.toString();
    }

    /**
     * Dead threads get a fixed placeholder, because there is no ThreadInfo to render.
     */
    private String generateVerboseStacktrace() {
        if (isThreadDead()) {
            return "Stacktrace not available";
        }

        return ThreadUtils.getVerboseStacktraceText(threadInfo);
    }
}
