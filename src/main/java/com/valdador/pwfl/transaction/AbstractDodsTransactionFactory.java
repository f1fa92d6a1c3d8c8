/*
 * Hands out DODS database transactions wrapped as extended Shark transactions, capping how many
 * may be open at once. createSharkTransaction gets a DBTransaction through getDbTransaction,
 * which, under a fair lock, waits until the count is below the limit, creates the transaction and
 * increments the count. The release handler attached to each wrapper decrements the count and
 * wakes waiting threads. A zero or negative limit disables the cap. When logging is enabled, each
 * step also records per-thread diagnostic state in a map keyed by thread id.
 */
package com.valdador.pwfl.transaction;

import com.lutris.appserver.server.sql.DBTransaction;
import com.talrarex.enhydra.shark.TransactionCalleeLogger;
import com.valdador.pwfl.enhydra.shark.state.DangerousThreadStateException;
import com.valdador.pwfl.shark.SharkContext;
import com.valdador.pwfl.util.Maps;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.TransactionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tworzy i zamyka <b>dbTransaction</b> (transakcje doda) na żądanie.
 */
public abstract class AbstractDodsTransactionFactory {
    
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Fair lock guarding currentTransactionCount; the available condition is signalled on every
     * release.
     */
    private final Lock lock = new ReentrantLock(true);
    private final Condition available = lock.newCondition();
    /**
     * Default wait in seconds, used only when the current SharkContext supplies no acquire timeout
     * of its own.
     */
    private int timeout;
    /**
     * Zero or negative means no limit, both for blocking and for the half-pool logging threshold.
     */
    private int maxTransactionCount;
    /**
     * Changed only while holding lock.
     */
    private int currentTransactionCount = 0;

    
    /**
     * Volatile, and threadStates is assigned before it is set, so any thread that sees true also
     * sees the map.
     */
    private volatile boolean loggingEnabled = false;
    private ConcurrentMap<Long, SharkTransactionThreadState> threadStates;
    
    protected void setTimeout(int timeoutSeconds) {
        this.timeout = timeoutSeconds;
    }
    
    protected void setMaxTransactionCount(int maxTransactionCount) {
        this.maxTransactionCount = maxTransactionCount;
    }

    public int getMaxTransactionCount() {
        return maxTransactionCount;
    }

    public int getCurrentTransactionCount() {
        return currentTransactionCount;
    }

    /**
     *  Musi być rzucony do używającego miejsca
     */
    protected ExtendedSharkTransaction createSharkTransaction() throws TransactionException {
        // Recorded before the call that may block on the pool limit.
        onDiagnosticEvent(SharkTransactionThreadState::onAwaitAcquiringSharkTransaction);

        DBTransaction dbTransaction;
        try {
            dbTransaction = getDbTransaction();
        } catch (TransactionException e) {
            // No slot was taken here, because getDbTransaction increments the count only after
            // createDbTransaction succeeds.
            onDiagnosticEvent(SharkTransactionThreadState::onAcquiringSharkTransactionException);
            throw e;
        }

        // The release handler is the only path back to releaseDbTransaction, so each wrapper must
        // be released exactly once for the count to stay accurate.
        ExtendedSharkTransaction extendedSharkTransaction =
                new ExtendedSharkTransaction(dbTransaction, new ExtendedSharkTransaction.ReleaseHandler() {
            @Override
            public void released(ExtendedSharkTransaction extendedSharkTransaction) {
                onDiagnosticEvent(threadState -> threadState.onAwaitReleasingSharkTransaction(extendedSharkTransaction));
                releaseDbTransaction(extendedSharkTransaction.getDODSTransaction());
                onDiagnosticEvent(threadState -> threadState.onReleasedSharkTransaction(extendedSharkTransaction));
            }
        });
        onDiagnosticEvent(threadState -> threadState.onAcquiredSharkTransaction(extendedSharkTransaction));
        return extendedSharkTransaction;
    }

    /**
     * Cała logika tworzenia powinna być w tej metodzie
     */
    protected DBTransaction createDbTransaction() throws TransactionException {
        try {
            DBTransaction transaction = DODS.getDatabaseManager().createTransaction();
            TransactionCalleeLogger.logCallee(logger, transaction);
            return transaction;
        } catch (Exception e) {
            // Any failure, checked or unchecked, becomes a TransactionException.
            throw new TransactionException("Cannot create DODS transaction", e);
        }
    }

    private DBTransaction getDbTransaction() throws TransactionException {
        // Taken before locking, so time spent waiting for the lock itself also counts against the
        // timeout.
        long started = System.currentTimeMillis();
        lock.lock();
        try {
            waitForAvailableTransactions(started);
            DBTransaction transaction = createDbTransaction();

            currentTransactionCount++;
            if (logger.isDebugEnabled()) {
                logger.debug("{}: DBTransactionCreated [{}] - status: {}", this, transactionId(transaction), currentStatus());
            } else if (logger.isInfoEnabled() && isHalfPoolUsed()) {
                logger.info("{}: DBTransactionCreated status: {}", this, currentStatus());
            }
            return transaction;
        } finally {
            lock.unlock();
        }
    }

    // -- limit synchronizacji tranzakcji, kolejka tranzakcji
    private void waitForAvailableTransactions(long startedTime) throws TransactionException {
        // A timeout from the current SharkContext overrides the configured one.
        long timeout = SharkContext.LOCAL.currentOptional()
                .map(SharkContext::getTransactionAcquireTimeoutSeconds)
                .orElse((long) this.timeout);

        // Availability is rechecked after each wake-up, because signalAll wakes every waiter and
        // await may also return spuriously.
        while(!transactionAvailable()) {
            long elapsed = System.currentTimeMillis() - startedTime;
            // With a 30 s timeout and 12.5 s elapsed, toSeconds truncates to 12, leaving 18; at
            // zero or below, await returns false at once and the wait fails.
            long remaining = timeout - TimeUnit.MILLISECONDS.toSeconds(elapsed);
            if(logger.isInfoEnabled()) {
                logger.info("{}: No shark transactions currently available (timeout in {} [s]) - {}", this, remaining, currentStatus());
            }
            try {
                if(!available.await(remaining, TimeUnit.SECONDS)) {
                    throw new TransactionException("Waiting for available shark transaction timed out (deadlock?)");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which is cleared when await throws, before
                // converting to TransactionException.
                Thread.currentThread().interrupt();
                throw new TransactionException("Thread waiting for shark transaction was interrupted", e);
            }
        }
    }

    private boolean transactionAvailable() {
        // With a limit of 10, acquirers block once ten transactions are open, until one is
        // released.
        if(maxTransactionCount > 0) return currentTransactionCount < maxTransactionCount;
        return true;
    }

    private void releaseDbTransaction(DBTransaction dbTransaction) {
        lock.lock();
        try {
            // Measured before the decrement, so with max 10 the release that drops the count from
            // 5 to 4 is still logged at info.
            boolean wasHalfPoolUsed = isHalfPoolUsed();

            currentTransactionCount--;
            if (logger.isDebugEnabled()) {
                logger.debug("{}: DBTransactionReleased [{}] - {}", this, transactionId(dbTransaction), currentStatus());
            } else if (logger.isInfoEnabled() && wasHalfPoolUsed) {
                logger.info("{}: DBTransactionReleased - {}", this, currentStatus());
            }

            // Wakes every waiter; each rechecks availability in its own loop.
            available.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private boolean isHalfPoolUsed() {
        if(maxTransactionCount <= 0) return false;
        // Integer division: a max of 5 gives a threshold of 2.
        return currentTransactionCount >= maxTransactionCount / 2;
    }

    private String currentStatus() {
        return "transactionCount:" + currentTransactionCount + " | max: " + maxTransactionCount;
    }

    private int transactionId(DBTransaction transaction) {
        if (transaction == null) {
            return -1;
        } else {
            return transaction.hashCode();
        }
    }

    /**
     * May be called at most once; until then threadStates is null and onDiagnosticEvent does
     * nothing.
     */
    public void enableTransactionLogging() {
        if(loggingEnabled) throw new IllegalStateException("Tried to enable transaction logging twice.");

        threadStates = new ConcurrentHashMap<>(60);
        loggingEnabled = true;
    }

    /**
     * Requires logging to have been enabled, since threadStates is null before that. Each state is
     * replaced by its snapshot; the merge function keeps the one with the later creation date,
     * preferring the second on equal times.
     */
    public Map<Long, SharkTransactionThreadState> getThreadStatesSnapshot() {
        return threadStates.entrySet().stream()
                .map(Maps.entryV(SharkTransactionThreadState::snapshot))
                .collect(Maps.toMap((threadState1, threadState2) -> {
                    if(threadState1.getCreationDate().getTime() > threadState2.getCreationDate().getTime()) {
                        return threadState1;
                    } else {
                        return threadState2;
                    }
                }));
    }

    /**
     * The current thread's state is created on demand and removed again once isEmpty reports true.
     */
    private void onDiagnosticEvent(Consumer<SharkTransactionThreadState> threadStateConsumer) {
        if(loggingEnabled) {
            long currentThreadId = Thread.currentThread().getId();
            try {
                SharkTransactionThreadState threadState = threadStates.computeIfAbsent(currentThreadId, key -> new SharkTransactionThreadState());
                threadStateConsumer.accept(threadState);

                if(threadState.isEmpty()) {
                    threadStates.remove(currentThreadId);
                }
            } catch (DangerousThreadStateException e) {
                // DangerousThreadStateException propagates to the caller; any other error only
                // drops this thread's state and logs a warning.
                throw e;
            } catch (Exception e) {
                threadStates.remove(currentThreadId);
                logger.warn("Error occurred while logging transaction state", e);
            }
        }
    }

    @Override
    public String toString() {
        // Used as the prefix of every log message.
        return getClass().getSimpleName();
    }
}
