/*
 * Keeps the list of Hikari connections one thread is waiting for, holds or is releasing, driven by
 * lifecycle callbacks: awaiting, obtained or failed, awaiting close, and closed. An await entry is
 * added first, the oldest unfinished one is bound to the obtained Connection, release is marked on
 * the entry bound to that Connection, and close removes it. Callbacks arriving without the
 * expected earlier event are logged and, where possible, recorded as abnormal entries. A second
 * concurrent request can be rejected with DangerousThreadStateException, and every mutator and
 * snapshot synchronizes on the instance.
 */
package com.valdador.pwfl.database;

import com.valdador.pwfl.enhydra.shark.state.DangerousThreadStateCall;
import com.valdador.pwfl.enhydra.shark.state.DangerousThreadStateException;
import com.valdador.pwfl.enhydra.shark.state.ThreadStateManagerImpl;
import com.valdador.pwfl.util.ThreadUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Getter
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
public class HikariConnectionThreadState {
    /**
     * Set when the object is constructed and carried unchanged into snapshots.
     */
    private Date creationDate = new Date();
    private List<HikariConnectionState> activeHikariConnections = new ArrayList<>(2);

    /**
     * Copies the list and each entry under the lock so the result can be read while this object
     * keeps changing.
     */
    public synchronized HikariConnectionThreadState snapshot() {
        List<HikariConnectionState> activeConnectionsSnapshot = activeHikariConnections.stream()
                .map(HikariConnectionState::snapshot)
                .collect(Collectors.toCollection(ArrayList::new));
        return new HikariConnectionThreadState(creationDate, activeConnectionsSnapshot);
    }

    /**
     * Records the request before any check so the count includes it; with one prior entry the size
     * becomes 2 and the checks run, with none it is 1 and the method returns at once.
     */
    synchronized void onAwaitingConnection() {
        activeHikariConnections.add(new HikariConnectionState());
        if (activeHikariConnections.size() <= 1) {
            return;
        }
        // A second connection is tolerated unless the thread state manager asks for exceptions on
        // dangerous resource access and the current DangerousThreadStateCall does not allow a
        // redundant connection; a missing call context counts as not allowed.
        if (!ThreadStateManagerImpl.get().shouldThrowExceptionOnDangerousResourceAccess()) {
            return;
        }

        boolean isAllowed = DangerousThreadStateCall.LOCAL.currentOptional()
                .map(DangerousThreadStateCall::isAllowRedundantHikariConnection)
                .orElse(false);
        if (isAllowed) {
            return;
        }

        logRedundantConnectionRequest();
        // the rejected request must not stay recorded as awaiting
        activeHikariConnections.remove(activeHikariConnections.size() - 1);
        throw new DangerousThreadStateException(String.format("Thread %s attempts to use more than one hikari connection at once. " +
                        "This may lead to faster hikari pool drain.",
                Thread.currentThread().getName())
        );
    }

    /**
     * Logs every tracked entry with its connection id, or null before acquisition, and the stack
     * trace captured when it was requested, marking those still waiting.
     */
    private void logRedundantConnectionRequest() {
        log.warn("Thread {} attempts to use more than one hikari connection at once", Thread.currentThread().getName());
        log.warn("This may lead to faster hikari pool drain");

        for (HikariConnectionState activeHikariConnection : activeHikariConnections) {
            String connectionId = activeHikariConnection.getConnectionId().orElse("null");
            String stacktraceText = ThreadUtils.getStacktraceText(activeHikariConnection.getStacktraceContainer());
            boolean awaiting = !activeHikariConnection.getAwaitingObtainingState().isFinished();
            if (awaiting) {
                log.warn("Connection (awaiting): {}\n{}", connectionId, stacktraceText);
            } else {
                log.warn("Connection: {}\n{}", connectionId, stacktraceText);
            }
        }
    }

    /**
     * Binds the oldest entry still waiting to obtain a connection, so requests are assumed to
     * complete in the order they were made; without one, a new entry is added and marked as
     * acquired abnormally.
     */
    synchronized void onObtainedConnection(Connection connection) {
        Optional<HikariConnectionState> foundConnectionState = activeHikariConnections.stream()
                .filter(hikariConnectionState -> !hikariConnectionState.getAwaitingObtainingState().isFinished())
                .findFirst();
        if (!foundConnectionState.isPresent()) {
            log.warn("Tried to mark acquired connection [{}] while there was no recorded awaiting for it in this thread. " +
                    "Mark acquiring anyway.", connection.toString());
            HikariConnectionState hikariConnectionState = new HikariConnectionState();
            hikariConnectionState.markAcquired(connection, true);
            activeHikariConnections.add(hikariConnectionState);
            return;
        }
        foundConnectionState.get().markAcquired(connection, false);
    }

    /**
     * Drops the oldest waiting entry, since the request it tracks produced no connection; if none
     * is waiting only a warning is logged.
     */
    synchronized void onObtainedConnectionException() {
        Optional<HikariConnectionState> foundAwaitingConnection = activeHikariConnections.stream()
                .filter(hikariConnectionState -> !hikariConnectionState.getAwaitingObtainingState().isFinished())
                .findFirst();
        if (!foundAwaitingConnection.isPresent()) {
            log.warn("Tried to mark fail of acquiring connection " +
                    "while there was no recorded awaiting for it in this thread. Continue anyway.");
            return;
        }
        activeHikariConnections.remove(foundAwaitingConnection.get());
    }

    /**
     * Finds the entry bound to this Connection by equals; if none exists, creates one marked
     * abnormal for both acquisition and release so the connection still appears in reports.
     */
    synchronized void onAwaitingClosingConnection(Connection connection) {
        Optional<HikariConnectionState> foundConnectionState = activeHikariConnections.stream()
                .filter(hikariConnectionState -> hikariConnectionState.isAssociatedWith(connection))
                .findFirst();
        if (!foundConnectionState.isPresent()) {
            log.warn("Tried to mark awaiting to release connection [{}] " +
                    "while there was no recorded acquiring of it in this thread. " +
                    "Mark awaiting release anyway.", connection.toString());
            HikariConnectionState hikariConnectionState = new HikariConnectionState();
            hikariConnectionState.markAcquired(connection, true);
            hikariConnectionState.markAwaitingRelease(true);
            activeHikariConnections.add(hikariConnectionState);
            return;
        }
        foundConnectionState.get().markAwaitingRelease(false);
    }

    /**
     * removeIf drops every entry bound to this Connection, not only the first.
     */
    synchronized void onClosedConnection(Connection connection) {
        boolean isRemoved = activeHikariConnections.removeIf(
                activeConnectionState -> activeConnectionState.isAssociatedWith(connection)
        );
        if (!isRemoved) {
            log.warn("Tried to mark release of connection [{}] " +
                    "while there was no recorded awaiting for it in this thread.", connection.toString());
        }
    }

    /**
     * True when nothing is being awaited, held or released by this thread.
     */
    public boolean isEmpty() {
        return activeHikariConnections.isEmpty();
    }
}
