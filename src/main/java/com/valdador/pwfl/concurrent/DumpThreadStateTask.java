/*
 * Runs as a timer task that writes a diagnostic snapshot of every JVM thread to the log. It joins
 * the JVM thread dump and deadlock list with the per-thread ThreadState snapshot from the
 * Spring-managed ThreadStateManager, wraps each thread in a ThreadDump, and adds entries for
 * tracked threads that are no longer alive. The list, sorted by id, then feeds five logging passes
 * in a fixed order: deadlocks, per-thread state with pool statistics, shark transaction stack
 * traces, hikari connection stack traces, and finally the stack trace of each live thread. An
 * exception stops the remaining passes, but the elapsed time is still logged.
 */
package com.valdador.pwfl.concurrent;

import com.talrarex.enhydra.shark.ProcessLockState;
import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.talrarex.enhydra.shark.usertransaction.DODSExtendedUserTransactionFactory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.HikariConnectionState;
import com.valdador.pwfl.database.PlusWorkflowHikariDataSource;
import com.valdador.pwfl.enhydra.shark.state.AwaitState;
import com.valdador.pwfl.enhydra.shark.state.ThreadState;
import com.valdador.pwfl.enhydra.shark.state.ThreadStateManager;
import com.valdador.pwfl.transaction.SharkTransactionState;
import com.valdador.pwfl.util.Maps;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.ThreadUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimerTask;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.internal.transaction.TransactionFactory;
import org.enhydra.shark.api.internal.usertransaction.UserTransactionFactory;

import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.toList;

@Slf4j(topic = "Concurrent")
public class DumpThreadStateTask extends TimerTask {

    /**
     * Formats a duration in seconds with exactly three decimals, so 1234 ms becomes "1.234" and 50
     * ms becomes "0.050".
     */
    private static final DecimalFormat SECONDS_FORMAT = new DecimalFormat("0.000");

    /**
     * Instant has no zone of its own, so timestamps in log lines are formatted in the JVM's
     * default zone, with millisecond precision.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault());

    /**
     * JVM thread management bean that supplies both the deadlock list and the thread dump.
     */
    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    @Override
    public void run() {
        // Taken before the try so that the finally block can report the duration even when a pass
        // fails.
        final Instant startMoment = Instant.now();

        try {
            // These are three separate snapshots taken one after another, not atomically, so a
            // thread can be present in one and absent from another.
            List<Long> deadlockedThreadIds = getDeadlockedThreadIds();
            ThreadInfo[] threadInfoArray = getThreadInfoArray();
            Map<Long, ThreadState> threadStateMap = getThreadStateMap();

            List<ThreadDump> threadDumps = Arrays.stream(threadInfoArray)
                    .map(threadInfo -> {
                        long threadId = threadInfo.getThreadId();
                        boolean isDeadlocked = deadlockedThreadIds.contains(threadId);
                        // A live thread with no tracked state gets an empty ThreadState, which is
                        // also stored in the map. As a result every live thread id becomes a key,
                        // and the dead-thread pass below finds only ids that are missing from the
                        // dump.
                        ThreadState threadState = threadStateMap.computeIfAbsent(threadId, key -> new ThreadState());
                        return new ThreadDump(threadId, threadInfo, isDeadlocked, threadState);
                    })
                    .collect(toList());

            // Tracked states whose threads no longer exist are dumped as dead threads
            threadStateMap.entrySet().stream()
                    .filter(threadStateEntry -> threadDumps.stream()
                            .noneMatch(threadDump -> {
                                Long stateThreadId = threadStateEntry.getKey();
                                long dumpThreadId = threadDump.getThreadId();
                                return stateThreadId.equals(dumpThreadId);
                            }))
                    .forEach(Maps.consumeEntries((threadId, threadState) -> {
                        // A null ThreadInfo is what marks the dump as a dead thread. Such dumps
                        // are never flagged as deadlocked and carry no JVM stack trace.
                        ThreadDump threadDump = new ThreadDump(threadId, null, false, threadState);
                        threadDumps.add(threadDump);
                    }));

            // Sorting by id places dead threads among the live ones, and every later pass keeps
            // this order.
            threadDumps.sort(Comparator.comparing(ThreadDump::getThreadId));

            // All passes read the same list. An exception in any of them, such as an unexpected
            // transaction factory type, skips the passes that follow.
            logDeadlocks(threadDumps, deadlockedThreadIds);
            logActiveThreadStates(threadDumps);
            logActiveSharkTransactionsStacktrace(threadDumps);
            logActiveHikariConnectionsStacktrace(threadDumps);
            logThreadsStacktrace(threadDumps);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so it never leaves run. With
            // java.util.Timer, an exception escaping run would end the timer thread and cancel all
            // later runs.
            log.error("Error occurred while dumping thread state.", e);
        } finally {
            Duration measurementDuration = Duration.between(startMoment, Instant.now());
            log.info("Dumping thread state completed in {} seconds.", toSeconds(measurementDuration));
        }
    }

    /**
     * Returns the boxed ids of threads deadlocked on monitors or ownable synchronizers. The result
     * is empty when synchronizer usage is unsupported or when no deadlock exists.
     */
    private List<Long> getDeadlockedThreadIds() {
        if(!threadMXBean.isSynchronizerUsageSupported()) {
            log.info("Synchronizer usage not supported, skipping checking deadlocked threads");
            return new ArrayList<>(0);
        }
        // findDeadlockedThreads returns null rather than an empty array when there is no deadlock,
        // hence the check below.
        long[] deadlockedThreadIds = threadMXBean.findDeadlockedThreads();
        if (deadlockedThreadIds == null) {
            return emptyList();
        }

        return Arrays.stream(deadlockedThreadIds)
                .boxed()
                .collect(toList());
    }

    /**
     * Requests locked monitors and synchronizers only when the JVM supports them, because asking
     * for an unsupported one makes dumpAllThreads throw UnsupportedOperationException.
     */
    private ThreadInfo[] getThreadInfoArray() {
        boolean monitorUsageSupported = threadMXBean.isObjectMonitorUsageSupported();
        boolean synchronizerUsageSupported = threadMXBean.isSynchronizerUsageSupported();
        return threadMXBean.dumpAllThreads(monitorUsageSupported, synchronizerUsageSupported);
    }

    /**
     * Looks up ThreadStateManager through the Spring context on each run and returns its snapshot
     * map, keyed by thread id.
     */
    private Map<Long, ThreadState> getThreadStateMap() {
        ThreadStateManager threadStateManager = SpringContext.getBean(ThreadStateManager.class);
        return threadStateManager.getThreadStateMapSnapshot();
    }

    /**
     * The count comes from the id list, while the detail lines come from dumps flagged as
     * deadlocked. A deadlocked thread that ended between the two snapshots is therefore counted
     * but not listed.
     */
    private void logDeadlocks(List<ThreadDump> threadDumps, List<Long> deadlockedThreadIds) {
        log.info("Checking for presence of standard deadlocks ...");

        if (deadlockedThreadIds.isEmpty()) {
            log.info("No standard deadlocks found.");
            return;
        }

        log.info("Found deadlock in {} threads:", deadlockedThreadIds.size());

        threadDumps.stream()
                .filter(ThreadDump::isDeadlocked)
                .forEachOrdered(this::logActiveThreadState);
    }

    /**
     * A thread counts as active when its ThreadState is not empty. The statistics sum over all
     * dumps, including dead and inactive ones, and compare each total with the pool maximum. For
     * example, three threads holding 1, 2 and 0 shark transactions, with a maximum of 10 and one
     * thread awaiting, print "3/10 (1 awaiting)".
     */
    private void logActiveThreadStates(List<ThreadDump> threadDumps) {
        List<ThreadDump> activeThreadDumps = threadDumps.stream()
                .filter(threadDump -> !threadDump.getThreadState().isEmpty())
                .collect(toList());

        // When no thread holds or awaits anything, both the statistics and the per-thread lines
        // are skipped.
        if (activeThreadDumps.isEmpty()) {
            log.info("None of threads have shark transactions, process locks or hikari connections.");
            return;
        }

        log.info("Statistics:");
        // The factory getters throw IllegalStateException when the engine uses another factory
        // type, which ends this run through the catch in run.
        log.info("- active shark transactions: {}/{} ({} awaiting)",
                threadDumps.stream()
                        .mapToLong(threadDump -> threadDump.getThreadState().getAllocatedSharkTransactionsCount())
                        .sum(),
                getDODSExtendedTransactionFactory().getMaxTransactionCount(),
                threadDumps.stream()
                        .mapToLong(threadDump -> threadDump.getThreadState().isAwaitingSharkTransaction() ? 1 : 0)
                        .sum()
        );
        log.info("- active shark user transactions: {}/{} ({} awaiting)",
                threadDumps.stream()
                        .mapToLong(threadDump -> threadDump.getThreadState().getAllocatedSharkUserTransactionsCount())
                        .sum(),
                getDODSExtendedUserTransactionFactory().getMaxTransactionCount(),
                threadDumps.stream()
                        .mapToLong(threadDump -> threadDump.getThreadState().isAwaitingSharkUserTransaction() ? 1 : 0)
                        .sum()
        );
        log.info("- active process locks: {} ({} awaiting)",
                threadDumps.stream()
                        .mapToLong(threadDump -> threadDump.getThreadState().getAllocatedProcessLocksCount())
                        .sum(),
                threadDumps.stream()
                        .mapToLong(threadDump -> threadDump.getThreadState().isAwaitingProcessLock() ? 1 : 0)
                        .sum()
        );
        // The hikari line is written only when the data source is a PlusWorkflowHikariDataSource,
        // because only then is a pool maximum available.
        getPlusWorkflowHikariDataSource()
                .ifPresent(dataSource -> log.info("- active hikari connections: {}/{} ({} awaiting)",
                        threadDumps.stream()
                                .mapToLong(threadDump -> threadDump.getThreadState().getAllocatedHikariConnectionsCount())
                                .sum(),
                        dataSource.getMaximumPoolSize(),
                        threadDumps.stream()
                                .mapToLong(threadDump -> threadDump.getThreadState().isAwaitingHikariConnection() ? 1 : 0)
                                .sum()
                )
        );
        log.info("Active threads states:");
        activeThreadDumps.forEach(this::logActiveThreadState);
    }

    /**
     * Builds one multi-line entry per thread: the short description, then one section for each
     * non-empty kind of resource. Each section is headed by its allocated count and has one line
     * per entry.
     */
    private void logActiveThreadState(ThreadDump threadDump) {
        ThreadState threadState = threadDump.getThreadState();
        final StringBuilder stateBuilder = new StringBuilder(160)
                .append("Thread state description: ").append(threadDump.getShortDescription());

        List<SharkTransactionState> activeSharkTransactions = threadState.getActiveSharkTransactions();
        if (!activeSharkTransactions.isEmpty()) {
            stateBuilder.append("\nActive shark transaction stack (")
                    .append(threadState.getAllocatedSharkTransactionsCount())
                    .append("):");
            activeSharkTransactions.forEach(sharkTransactionState -> appendSharkTransactionLog(stateBuilder, sharkTransactionState));
        }

        List<SharkTransactionState> activeSharkUserTransactions = threadState.getActiveSharkUserTransactions();
        if (!activeSharkUserTransactions.isEmpty()) {
            stateBuilder.append("\nActive shark user transaction stack (")
                    .append(threadState.getAllocatedSharkUserTransactionsCount())
                    .append("):");
            activeSharkUserTransactions.forEach(sharkTransactionState -> appendSharkTransactionLog(stateBuilder, sharkTransactionState));
        }

        List<ProcessLockState> activeProcessLocks = threadState.getActiveProcessLocks();
        if (!activeProcessLocks.isEmpty()) {
            stateBuilder.append("\nActive lock stack (")
                    .append(threadState.getAllocatedProcessLocksCount())
                    .append("):");
            activeProcessLocks.forEach(processLockState -> appendProcessLockStateLog(stateBuilder, processLockState));
        }

        List<HikariConnectionState> activeHikariConnections = threadState.getActiveHikariConnections();
        if (!activeHikariConnections.isEmpty()) {
            stateBuilder.append("\nActive hikari connections (")
                    .append(threadState.getAllocatedHikariConnectionsCount())
                    .append("):");
            activeHikariConnections.forEach(hikariConnectionState -> appendHikariConnectionStateLog(stateBuilder, hikariConnectionState));
        }

        // Written in a single log call so that the lines of one thread stay together in the
        // output.
        log.info("\n{}\n", stateBuilder);
    }

    /**
     * Appends one line for a shark transaction, chosen from three cases checked in order: creation
     * still awaited, acquired and not being released, or release awaited. Each later case relies
     * on the earlier ones having failed. Once creation has finished, the finished moment and the
     * transaction id are read with get() and must therefore be present.
     */
    private void appendSharkTransactionLog(StringBuilder stateBuilder, SharkTransactionState sharkTransactionState) {
        AwaitState awaitingCreateState = sharkTransactionState.getAwaitingCreateState();
        Optional<AwaitState> awaitingReleaseStateOpt = sharkTransactionState.getAwaitingReleaseState();
        boolean acquiredAbnormally = sharkTransactionState.isAcquiredAbnormally();
        boolean awaitingReleaseAbnormally = sharkTransactionState.isAwaitingReleaseAbnormally();
        Optional<Integer> transactionId = sharkTransactionState.getTransactionId();

        boolean isAwaitingForNewTransaction = !awaitingCreateState.isFinished();
        if (isAwaitingForNewTransaction) {
            String awaitingSinceFormattedDate = DATE_TIME_FORMATTER.format(awaitingCreateState.getStartedMoment());
            stateBuilder.append(String.format("\n- %s - await create", awaitingSinceFormattedDate));
            return;
        }

        // With no release state the transaction is held, and the line shows when it was acquired
        // plus a note if it was acquired abnormally.
        boolean isTransactionRunning = !awaitingReleaseStateOpt.isPresent();
        if (isTransactionRunning) {
            String acquiredAtMomentText = DATE_TIME_FORMATTER.format(awaitingCreateState.getFinishedMoment().get());
            String abnormalAcquireMessage = acquiredAbnormally ? " (without queue, should not happen)" : "";

            stateBuilder.append(String.format("\n- %s - acquired [%d]%s",
                    acquiredAtMomentText,
                    transactionId.get(),
                    abnormalAcquireMessage
            ));
            return;
        }

        // Release is awaited, so the line shows when that wait began, with a note when release was
        // requested for a transaction that was never acquired.
        AwaitState awaitingReleaseState = awaitingReleaseStateOpt.get();
        String awaitingReleaseFormattedDate = DATE_TIME_FORMATTER.format(awaitingReleaseState.getStartedMoment());

        String abnormalAwaitingReleaseMessage = awaitingReleaseAbnormally ? " (without acquiring transaction, should not happen)" : "";

        stateBuilder.append(String.format("\n- %s - await release [%d]%s",
                awaitingReleaseFormattedDate,
                transactionId.get(),
                abnormalAwaitingReleaseMessage
        ));
    }

    /**
     * A process lock entry is either waiting, showing when the wait began, or locked, showing when
     * acquisition finished. Both forms name the process id.
     */
    private void appendProcessLockStateLog(StringBuilder stateBuilder, ProcessLockState processLockState) {
        String processId = processLockState.getProcessId();
        AwaitState awaitingLockState = processLockState.getAwaitingLockState();

        boolean isWaitingForLock = !awaitingLockState.isFinished();
        if (isWaitingForLock) {
            String awaitingSinceFormattedDate = DATE_TIME_FORMATTER.format(awaitingLockState.getStartedMoment());
            stateBuilder.append(String.format("\n- %s - waiting: [%s]", awaitingSinceFormattedDate, processId));
            return;
        }

        String acquiredSinceFormattedDate = DATE_TIME_FORMATTER.format(awaitingLockState.getFinishedMoment().get());
        stateBuilder.append(String.format("\n- %s - locked: [%s]", acquiredSinceFormattedDate, processId));
    }

    /**
     * Follows the same three-case order as appendSharkTransactionLog, but uses a string connection
     * id in place of a numeric transaction id.
     */
    private void appendHikariConnectionStateLog(StringBuilder stateBuilder, HikariConnectionState hikariConnectionState) {
        AwaitState awaitingObtainingState = hikariConnectionState.getAwaitingObtainingState();
        Optional<AwaitState> awaitingReleaseStateOpt = hikariConnectionState.getAwaitingReleaseState();
        boolean acquiredAbnormally = hikariConnectionState.isAcquiredAbnormally();
        boolean awaitingReleaseAbnormally = hikariConnectionState.isAwaitingReleaseAbnormally();
        Optional<String> connectionId = hikariConnectionState.getConnectionId();

        boolean isAwaitingForNewConnection = !awaitingObtainingState.isFinished();
        if (isAwaitingForNewConnection) {
            String awaitingSinceFormattedDate = DATE_TIME_FORMATTER.format(awaitingObtainingState.getStartedMoment());
            stateBuilder.append(String.format("\n- %s - await create", awaitingSinceFormattedDate));
            return;
        }

        boolean isConnectionRunning = !awaitingReleaseStateOpt.isPresent();
        if (isConnectionRunning) {
            String acquiredAtMomentText = DATE_TIME_FORMATTER.format(awaitingObtainingState.getFinishedMoment().get());
            String abnormalAcquireMessage = acquiredAbnormally ? " (without queue, should not happen)" : "";

            stateBuilder.append(String.format("\n- %s - acquired [%s]%s",
                    acquiredAtMomentText,
                    connectionId.get(),
                    abnormalAcquireMessage
            ));
            return;
        }

        AwaitState awaitingReleaseState = awaitingReleaseStateOpt.get();
        String awaitingReleaseFormattedDate = DATE_TIME_FORMATTER.format(awaitingReleaseState.getStartedMoment());

        String abnormalAwaitingReleaseMessage = awaitingReleaseAbnormally ? " (without acquiring connection, should not happen)" : "";

        stateBuilder.append(String.format("\n- %s - await release [%s]%s",
                awaitingReleaseFormattedDate,
                connectionId.get(),
                abnormalAwaitingReleaseMessage
        ));
    }

    /**
     * Logs the stack trace recorded for each active shark transaction, then for each shark user
     * transaction. Each header is written only when some thread has entries of that kind, and a
     * missing transaction id prints as "null".
     */
    private void logActiveSharkTransactionsStacktrace(List<ThreadDump> threadDumps) {
        List<ThreadDump> transactionActiveThreadDumps = threadDumps.stream()
                .filter(threadDump -> !threadDump.getThreadState().getActiveSharkTransactions().isEmpty())
                .collect(toList());

        if (!transactionActiveThreadDumps.isEmpty()) {
            log.info("Active shark transactions stacktrace:");
            for (ThreadDump threadDump: transactionActiveThreadDumps) {
                List<SharkTransactionState> activeSharkTransactions = threadDump.getThreadState().getActiveSharkTransactions();
                for (SharkTransactionState activeSharkTransaction: activeSharkTransactions) {
                    String stacktrace = ThreadUtils.getStacktraceText(activeSharkTransaction.getStacktraceContainer());
                    log.info("\nTransaction description: {}\nTransaction id: [{}]\n{}\n",
                            threadDump.getShortDescription(),
                            activeSharkTransaction.getTransactionId().map(String::valueOf).orElse("null"),
                            stacktrace);
                }
            }
        }

        List<ThreadDump> userTransactionActiveThreadDumps = threadDumps.stream()
                .filter(threadDump -> !threadDump.getThreadState().getActiveSharkUserTransactions().isEmpty())
                .collect(toList());
        if (!userTransactionActiveThreadDumps.isEmpty()) {
            log.info("Active shark user transactions stacktrace:");
            for (ThreadDump threadDump: threadDumps) {
                List<SharkTransactionState> activeSharkTransactions = threadDump.getThreadState().getActiveSharkUserTransactions();
                for (SharkTransactionState activeSharkTransaction: activeSharkTransactions) {
                    String stacktrace = ThreadUtils.getStacktraceText(activeSharkTransaction.getStacktraceContainer());
                    log.info("\nTransaction description: {}\nTransaction id: [{}]\n{}\n",
                            threadDump.getShortDescription(),
                            activeSharkTransaction.getTransactionId().map(String::valueOf).orElse("null"),
                            stacktrace);
                }
            }
        }
    }

    /**
     * Logs the stack trace recorded with each active hikari connection state, under one header
     * written only when some thread holds or awaits a connection.
     */
    private void logActiveHikariConnectionsStacktrace(List<ThreadDump> threadDumps) {
        List<ThreadDump> connectionActiveThreadDumps = threadDumps.stream()
                .filter(threadDump -> !threadDump.getThreadState().getActiveHikariConnections().isEmpty())
                .collect(toList());

        if (!connectionActiveThreadDumps.isEmpty()) {
            log.info("Active hikari connections stacktrace:");
            for (ThreadDump threadDump: connectionActiveThreadDumps) {
                List<HikariConnectionState> activeConnections = threadDump.getThreadState().getActiveHikariConnections();
                for (HikariConnectionState activeConnection: activeConnections) {
                    String stacktrace = ThreadUtils.getStacktraceText(activeConnection.getStacktraceContainer());
                    log.info("\nConnection description: {}\nConnection id: [{}]\n{}\n",
                            threadDump.getShortDescription(),
                            activeConnection.getConnectionId().orElse("null"),
                            stacktrace);
                }
            }
        }
    }

    /**
     * Logs the JVM stack trace of each live thread; dead threads are filtered out because they
     * have none.
     */
    private void logThreadsStacktrace(List<ThreadDump> threadDumps) {
        log.info("Threads stacktrace:");
        threadDumps.stream()
                .filter(threadDump -> !threadDump.isThreadDead())
                .sorted((threadDump1, threadDump2) -> {
                    Boolean isFirstDumpEmpty = threadDump1.getThreadState().isEmpty();
                    Boolean isSecondDumpEmpty = threadDump2.getThreadState().isEmpty();
                    return isFirstDumpEmpty.compareTo(isSecondDumpEmpty);
                })
                .forEachOrdered(threadDump ->
                        log.info("\nStacktrace description: {}\n{}",
                                threadDump.getShortDescription(),
                                threadDump.getVerboseStacktrace()
                        )
                );
    }

    /**
     * Converts through whole milliseconds, so any sub-millisecond part is dropped.
     */
    private String toSeconds(Duration duration) {
        return SECONDS_FORMAT.format(duration.toMillis() / 1000d);
    }

    /**
     * Returns the engine's transaction factory as DODSExtendedTransactionFactory, the type that
     * provides getMaxTransactionCount; any other type throws.
     */
    private DODSExtendedTransactionFactory getDODSExtendedTransactionFactory() {
        TransactionFactory transactionFactory = SharkEngineManager.getInstance().getTransactionFactory();
        if (transactionFactory instanceof DODSExtendedTransactionFactory) {
            return (DODSExtendedTransactionFactory) transactionFactory;
        }

        throw new IllegalStateException("TransactionFactory is not an instance of DODSExtendedTransactionFactory.");
    }

    /**
     * Same check for the user transaction factory, which the statistics use for the user
     * transaction maximum.
     */
    private DODSExtendedUserTransactionFactory getDODSExtendedUserTransactionFactory() {
        UserTransactionFactory transactionFactory = SharkEngineManager.getInstance().getUserTransactionFactory();
        if (transactionFactory instanceof DODSExtendedUserTransactionFactory) {
            return (DODSExtendedUserTransactionFactory) transactionFactory;
        }

        throw new IllegalStateException("UserTransactionFactory is not an instance of DODSExtendedUserTransactionFactory.");
    }

    /**
     * Empty for any other DataSource type, and also for null, since instanceof is false on null.
     */
    private Optional<PlusWorkflowHikariDataSource> getPlusWorkflowHikariDataSource() {
        DataSource dataSource = DataSourceFactory.getDataSource();

        if (dataSource instanceof PlusWorkflowHikariDataSource) {
            return Optional.of((PlusWorkflowHikariDataSource) dataSource);
        }

        return Optional.empty();
    }
}
