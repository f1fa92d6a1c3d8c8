package com.valdador.pwfl.util;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

/**
 * Stack traces as text, for the diagnostics of threads, connections and transactions.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * The stack of the place where the container was created (an exception made there to record
     * it), one frame a line, without the exception's own line.
     */
    public static String getStacktraceText(Throwable stacktraceContainer) {
        StringBuilder text = new StringBuilder();
        for (StackTraceElement element : stacktraceContainer.getStackTrace()) {
            text.append("\tat ").append(element).append('\n');
        }
        return text.toString();
    }

    /**
     * The thread's whole stack with the monitors it holds at each frame and the locks it holds or
     * waits for (ThreadInfo.toString cuts the stack at eight frames).
     */
    public static String getVerboseStacktraceText(ThreadInfo threadInfo) {
        StringBuilder text = new StringBuilder();
        text.append('"').append(threadInfo.getThreadName()).append("\" Id=").append(threadInfo.getThreadId())
                .append(' ').append(threadInfo.getThreadState());
        if (threadInfo.getLockName() != null) {
            text.append(" on ").append(threadInfo.getLockName());
        }
        if (threadInfo.getLockOwnerName() != null) {
            text.append(" owned by \"").append(threadInfo.getLockOwnerName()).append("\" Id=").append(threadInfo.getLockOwnerId());
        }
        text.append('\n');
        StackTraceElement[] stack = threadInfo.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            text.append("\tat ").append(stack[i]).append('\n');
            for (MonitorInfo monitor : threadInfo.getLockedMonitors()) {
                if (monitor.getLockedStackDepth() == i) {
                    text.append("\t-  locked ").append(monitor).append('\n');
                }
            }
        }
        LockInfo[] synchronizers = threadInfo.getLockedSynchronizers();
        if (synchronizers.length > 0) {
            text.append("\n\tLocked synchronizers:\n");
            for (LockInfo synchronizer : synchronizers) {
                text.append("\t- ").append(synchronizer).append('\n');
            }
        }
        return text.toString();
    }
}
