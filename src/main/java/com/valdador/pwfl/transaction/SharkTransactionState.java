/*
 * Records, for one Shark transaction on one thread, where tracking began (as a captured stack
 * trace), the wait to acquire it, the wait to release it, and whether either step was recorded out
 * of the expected order. SharkTransactionThreadState creates these entries and updates them
 * through the package-private mark methods, and snapshot produces a copy for inspection.
 */
package com.valdador.pwfl.transaction;

import com.lutris.appserver.server.sql.DBTransaction;
import com.valdador.pwfl.enhydra.shark.state.AwaitState;

import java.util.Objects;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SharkTransactionState {

    @Getter
    private final Exception stacktraceContainer;

    private ExtendedSharkTransaction sharkTransaction = null;
    @Getter
    private final AwaitState awaitingCreateState;
    private AwaitState awaitingReleaseState = null;

    @Getter
    private boolean acquiredAbnormally = false;
    @Getter
    private boolean awaitingReleaseAbnormally = false;

    public SharkTransactionState() {
        // The exception is never thrown; it only captures the creating call stack for later
        // logging.
        this.stacktraceContainer = new Exception();
        this.awaitingCreateState = new AwaitState();
    }

    /**
     * Await states are copied through their own snapshot methods, while the stack-trace exception
     * and the transaction reference are shared with this object.
     */
    public SharkTransactionState snapshot() {
        return new SharkTransactionState(
                stacktraceContainer,
                sharkTransaction,
                awaitingCreateState.snapshot(),
                awaitingReleaseState != null ? awaitingReleaseState.snapshot() : null,
                acquiredAbnormally,
                awaitingReleaseAbnormally);
    }

    void markAcquired(ExtendedSharkTransaction sharkTransaction, boolean abnormal) {
        this.sharkTransaction = sharkTransaction;
        awaitingCreateState.finish();
        // The abnormal flags are only ever OR-ed, so once set they stay true.
        this.acquiredAbnormally |= abnormal;
    }

    void markAwaitingRelease(boolean abnormal) {
        // Each call starts a new wait and replaces any earlier release wait.
        awaitingReleaseState = new AwaitState();
        awaitingReleaseAbnormally |= abnormal;
    }

    public Optional<AwaitState> getAwaitingReleaseState() {
        return Optional.ofNullable(awaitingReleaseState);
    }

    boolean isAssociatedWith(ExtendedSharkTransaction sharkTransaction) {
        // Objects.equals makes a null argument match any entry whose transaction has not been
        // acquired yet.
        return Objects.equals(this.sharkTransaction, sharkTransaction);
    }

    /**
     * Technical identifier assigned to this transaction (probably).
     * Returns empty result if transaction instance wasn't acquired.
     * Returns -1 identifier if it is a faked one (transaction instance returns null identifier).
     */
    public Optional<Integer> getTransactionId() {
        if (sharkTransaction == null) {
            return Optional.empty();
        }

        DBTransaction dbTransaction = sharkTransaction.getDODSTransaction();
        if (dbTransaction == null) {
            return Optional.of(-1);
        }
        return Optional.of(dbTransaction.hashCode());
    }

}
