/*
 * Tracks one pooled connection requested or held by a thread: where the wait to obtain it began,
 * which Connection it became, when its release was requested, and whether either step was recorded
 * without its usual preceding event. snapshot builds a copy for reporting, replacing the await
 * states with their snapshot() results.
 */
package com.valdador.pwfl.database;

import com.valdador.pwfl.enhydra.shark.state.AwaitState;

import java.sql.Connection;
import java.util.Objects;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class HikariConnectionState {
    /**
     * Created but never thrown, so its stack trace records where the connection request started.
     */
    private final Exception stacktraceContainer;
    private Connection connection;
    private final AwaitState awaitingObtainingState;
    private AwaitState awaitingReleaseState = null;
    /**
     * Both flags are only ever set with |=, so once true they stay true.
     */
    private boolean acquiredAbnormally = false;
    private boolean awaitingReleaseAbnormally = false;

    public HikariConnectionState() {
        stacktraceContainer = new Exception();
        awaitingObtainingState = new AwaitState();
    }

    public HikariConnectionState snapshot() {
        return new HikariConnectionState(
                stacktraceContainer,
                connection,
                awaitingObtainingState.snapshot(),
                awaitingReleaseState != null ? awaitingReleaseState.snapshot() : null,
                acquiredAbnormally,
                awaitingReleaseAbnormally
        );
    }

    void markAcquired(Connection connection, boolean abnormal) {
        this.connection = connection;
        this.awaitingObtainingState.finish();
        this.acquiredAbnormally |= abnormal;
    }

    void markAwaitingRelease(boolean abnormal) {
        this.awaitingReleaseState = new AwaitState();
        this.awaitingReleaseAbnormally |= abnormal;
    }

    public Optional<AwaitState> getAwaitingReleaseState() {
        return Optional.ofNullable(awaitingReleaseState);
    }

    /**
     * Uses Objects.equals, so a state not yet bound to a connection matches a null argument.
     */
    public boolean isAssociatedWith(Connection connection) {
        return Objects.equals(this.connection, connection);
    }

    public Optional<String> getConnectionId() {
        return Optional.ofNullable(connection)
                .map(Connection::toString);
    }

}
