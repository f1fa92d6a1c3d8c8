/*
 * Tracks the Shark transactions one thread is waiting for or holding, as a list of
 * SharkTransactionState entries, and warns or fails when the thread uses more than one at once.
 * The hooks expect this order around each transaction: onAwaitAcquiringSharkTransaction, then
 * onAcquiredSharkTransaction or onAcquiringSharkTransactionException, then
 * onAwaitReleasingSharkTransaction, and finally onReleasedSharkTransaction, which drops the entry.
 * A hook called out of order logs a warning and carries on, adding an entry flagged abnormal where
 * one is needed. Every method locks the instance, so snapshot copies a consistent list even when
 * it is called from another thread.
 */
package com.valdador.pwfl.transaction;

import com.lutris.appserver.server.sql.DBTransaction;
import com.valdador.pwfl.enhydra.shark.state.DangerousThreadStateException;
import com.valdador.pwfl.enhydra.shark.state.ThreadStateManagerImpl;
import com.valdador.pwfl.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SharkTransactionThreadState {

    private static final Logger log = LoggerFactory.getLogger(SharkTransactionThreadState.class);

    private Date creationDate = new Date();
    /**
     * Kept oldest first; the awaiting lookups take the first unfinished entry in this order.
     */
    private List<SharkTransactionState> activeSharkTransactions = new ArrayList<>(2);

    /**
     * Each entry is copied through its own snapshot into a new list, so later hook calls do not
     * change the list that is returned.
     */
    public synchronized SharkTransactionThreadState snapshot() {
        List<SharkTransactionState> activeSharkTransactionsSnapshot = activeSharkTransactions.stream()
                .map(SharkTransactionState::snapshot)
                .collect(Collectors.toCollection(ArrayList::new));
        return new SharkTransactionThreadState(creationDate, activeSharkTransactionsSnapshot);
    }

    /**
     * Before acquiring shark transaction we mark that we start awaiting for it.
     * NOTE: This hook can throw an exception if more than one transaction is active in this thread at once!
     */
    synchronized void onAwaitAcquiringSharkTransaction() {
        // The entry is added before the check so that it appears, marked as awaiting, in the
        // warning log.
        activeSharkTransactions.add(new SharkTransactionState());

        if (activeSharkTransactions.size() <= 1) {
            return;
        }

        // When the check is turned off, the extra entry stays and nothing is logged, so the thread
        // goes on with two tracked transactions.
        if (!ThreadStateManagerImpl.get().shouldThrowExceptionOnDangerousResourceAccess()) {
            return;
        }
        logUnsafeRedundantSharkTransaction();
        // Dropping the newest entry undoes the add. For example, one held transaction plus one
        // request gives size 2; the request is removed, the size is back to 1, and the exception
        // is thrown.
        activeSharkTransactions.remove(activeSharkTransactions.size() - 1);
        throw new DangerousThreadStateException(
                String.format("Thread %s attempts to use more than one shark (or user) transaction at once. "
                                + "This may lead to older data access and faster shark transaction pool drain",
                        Thread.currentThread().getName()));
    }

    private void logUnsafeRedundantSharkTransaction() {
        log.warn("Thread {} attempts to use more than one shark (or user) transaction at once",
                Thread.currentThread().getName());
        log.warn("This may lead to older data access and faster shark transaction pool drain");

        for (SharkTransactionState activeSharkTransaction : activeSharkTransactions) {
            String transactionId = activeSharkTransaction
                    .getTransactionId()
                    .map(String::valueOf)
                    .orElse("null");
            String stacktraceText = ThreadUtils.getStacktraceText(activeSharkTransaction.getStacktraceContainer());
            // An entry whose create wait is unfinished has no transaction yet, so its id prints as
            // null.
            boolean awaiting = !activeSharkTransaction.getAwaitingCreateState().isFinished();

            if (awaiting) {
                log.warn("Shark transaction (awaiting): {}\n{}", transactionId, stacktraceText);
            } else {
                log.warn("Shark transaction: {}\n{}", transactionId, stacktraceText);
            }
        }
    }

    /**
     * After acquiring shark transaction we mark it as acquired.
     */
    synchronized void onAcquiredSharkTransaction(ExtendedSharkTransaction sharkTransaction) {
        // Awaiting entries are matched by position, not by transaction, so the oldest unfinished
        // one is taken; with A (acquired) and B (awaiting), the transaction is attached to B.
        Optional<SharkTransactionState> foundAwaitingTransaction = activeSharkTransactions.stream()
                .filter(sharkTransactionState1 -> !sharkTransactionState1.getAwaitingCreateState().isFinished())
                .findFirst();
        if (!foundAwaitingTransaction.isPresent()) {
            log.warn("Tried to mark acquired shark transaction [{}] while there was no recorded awaiting for it "
                            + "in this thread. Mark acquiring anyway.",
                    getTransactionId(sharkTransaction));

            // markAcquired also finishes this new entry's create wait, so it is never taken later
            // as an awaiting entry.
            SharkTransactionState sharkTransactionState =  new SharkTransactionState();
            sharkTransactionState.markAcquired(sharkTransaction, true);
            activeSharkTransactions.add(sharkTransactionState);
            return;
        }

        foundAwaitingTransaction.get().markAcquired(sharkTransaction, false);
    }

    /**
     * Before releasing shark transaction we mark it as awaiting release.
     */
    synchronized void onAwaitReleasingSharkTransaction(ExtendedSharkTransaction sharkTransaction) {
        // Release lookups match by transaction equality, because acquired entries carry their
        // transaction.
        Optional<SharkTransactionState> foundTransaction = activeSharkTransactions.stream()
                .filter(sharkTransactionState1 -> sharkTransactionState1.isAssociatedWith(sharkTransaction))
                .findFirst();
        if (!foundTransaction.isPresent()) {
            log.warn("Tried to mark awaiting to release shark transaction [{}] while there was no recorded acquiring "
                            + "of it in this thread. Mark awaiting release anyway.",
                    getTransactionId(sharkTransaction));

            // The new entry is marked acquired and awaiting release with both abnormal flags set,
            // so only the flags set it apart from an entry recorded in order.
            SharkTransactionState sharkTransactionState =  new SharkTransactionState();
            sharkTransactionState.markAcquired(sharkTransaction, true);
            sharkTransactionState.markAwaitingRelease(true);
            activeSharkTransactions.add(sharkTransactionState);
            return;
        }
        foundTransaction.get().markAwaitingRelease(false);
    }

    /**
     * After releasing shark transaction we mark it as successfully released.
     */
    synchronized void onReleasedSharkTransaction(ExtendedSharkTransaction sharkTransaction) {
        // removeIf drops every entry tied to this transaction, including duplicates left by
        // out-of-order hooks.
        boolean isRemoved = activeSharkTransactions.removeIf(
                sharkTransactionState -> sharkTransactionState.isAssociatedWith(sharkTransaction));
        if (!isRemoved) {
            log.warn("Tried to mark release of shark transaction [{}] while there was no recorded awaiting for it "
                            + "in this thread.",
                    getTransactionId(sharkTransaction));
        }
    }

    /**
     * After getting exception while acquiring shark transaction we remove awaiting marker.
     */
    synchronized void onAcquiringSharkTransactionException() {
        Optional<SharkTransactionState> foundAwaitingTransaction = activeSharkTransactions.stream()
                .filter(sharkTransactionState -> !sharkTransactionState.getAwaitingCreateState().isFinished())
                .findFirst();
        if (!foundAwaitingTransaction.isPresent()) {
            log.warn("Tried to mark fail of acquiring shark transaction "
                    + "while there was no recorded awaiting for it "
                    + "in this thread. Continue anyway.");
            return;
        }
        // Removes the oldest entry still waiting to acquire, undoing the add from
        // onAwaitAcquiringSharkTransaction.
        activeSharkTransactions.remove(foundAwaitingTransaction.get());
    }

    /**
     * Technical identifier assigned to this transaction (probably).
     * Returns -1 identifier if it is a faked one (transaction instance returns null identifier).
     */
    private int getTransactionId(ExtendedSharkTransaction sharkTransaction) {
        // Unlike SharkTransactionState.getTransactionId, this needs a non-null transaction and
        // returns a plain int.
        DBTransaction dbTransaction = sharkTransaction.getDODSTransaction();
        if (dbTransaction == null) {
            return -1;
        }
        return dbTransaction.hashCode();
    }

    synchronized boolean isEmpty() {
        // True when no transaction is being awaited, held or released on this thread.
        return activeSharkTransactions.isEmpty();
    }
}
