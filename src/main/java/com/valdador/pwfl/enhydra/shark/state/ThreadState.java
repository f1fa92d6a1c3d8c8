/*
 * Holds, for one thread, its lists of Shark transactions, Shark user transactions, process locks
 * and Hikari connections, and derives counts and flags from them. Each entry carries an await
 * state. An entry whose wait has finished counts as allocated, and an entry still waiting makes
 * the matching isAwaiting method return true. Setters are package-private, so only code in this
 * package, such as the manager that builds snapshots, can fill the lists.
 */
package com.valdador.pwfl.enhydra.shark.state;

import com.talrarex.enhydra.shark.ProcessLockState;
import com.valdador.pwfl.database.HikariConnectionState;
import com.valdador.pwfl.transaction.SharkTransactionState;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter(AccessLevel.PACKAGE)
@NoArgsConstructor
public class ThreadState {

    /* Shark */
    private List<SharkTransactionState> activeSharkTransactions = new ArrayList<>(0);
    private List<SharkTransactionState> activeSharkUserTransactions = new ArrayList<>(0);

    /* Plusworkflow */
    private List<ProcessLockState> activeProcessLocks = new ArrayList<>(0);

    /* Hikari */
    private List<HikariConnectionState> activeHikariConnections = new ArrayList<>(0);

    /**
     * Counts only entries whose creation wait has finished and leaves out any still waiting; for
     * example, three entries with one unfinished give 2.
     */
    public long getAllocatedSharkTransactionsCount() {
        return activeSharkTransactions.stream()
                .filter(state -> state.getAwaitingCreateState().isFinished())
                .count();
    }

    public boolean isAwaitingSharkTransaction() {
        return activeSharkTransactions.stream()
                .anyMatch(state -> !state.getAwaitingCreateState().isFinished());
    }

    public long getAllocatedSharkUserTransactionsCount() {
        return activeSharkUserTransactions.stream()
                .filter(state -> state.getAwaitingCreateState().isFinished())
                .count();
    }

    public boolean isAwaitingSharkUserTransaction() {
        return activeSharkUserTransactions.stream()
                .anyMatch(state -> !state.getAwaitingCreateState().isFinished());
    }

    public long getAllocatedProcessLocksCount() {
        return activeProcessLocks.stream()
                .filter(state -> state.getAwaitingLockState().isFinished())
                .count();
    }

    public boolean isAwaitingProcessLock() {
        return activeProcessLocks.stream()
                .anyMatch(state -> !state.getAwaitingLockState().isFinished());
    }

    public long getAllocatedHikariConnectionsCount() {
        return activeHikariConnections.stream()
                .filter(state -> state.getAwaitingObtainingState().isFinished())
                .count();
    }

    public boolean isAwaitingHikariConnection() {
        return activeHikariConnections.stream()
                .anyMatch(state -> !state.getAwaitingObtainingState().isFinished());
    }

    /**
     * True for a freshly built instance, because all four lists start empty and a snapshot
     * replaces only the lists whose source knows this thread.
     */
    public boolean isEmpty() {
        return activeSharkTransactions.isEmpty()
                && activeSharkUserTransactions.isEmpty()
                && activeProcessLocks.isEmpty()
                && activeHikariConnections.isEmpty();
    }

    /**
     * Checks list sizes, not await states, so two transactions where one is still waiting already
     * count as dangerous; one entry per category never does.
     */
    public boolean hasDangerousState() {
        return activeSharkTransactions.size() > 1
                || activeSharkUserTransactions.size() > 1
                || activeProcessLocks.size() > 1
                || activeHikariConnections.size() > 1;
    }
}
