/*
 * Adapts Shark transactions to Spring's AbstractPlatformTransactionManager, so that Spring-managed
 * transactions begin, commit, roll back and release a Shark transaction. The Shark instance is the
 * resource key under which a SharkTransactionHolder is bound to the current thread through
 * TransactionSynchronizationManager. doGetTransaction reads that binding, doBegin creates a
 * transaction and binds it, doSuspend and doResume unbind and rebind it, and
 * doCleanupAfterCompletion unbinds and releases it. Code running inside a transaction reaches the
 * bound transaction through getSharkTransaction and its user and repository adapters. A per-thread
 * map carries commit start times to releaseTransaction, which reports the time from commit to
 * release to a performance logger.
 */
package com.valdador.pwfl.transaction;

import com.valdador.pwfl.transaction.support.RepositoryTransactionAdapter;
import com.valdador.pwfl.transaction.support.SharkPerformanceLogger;
import com.valdador.pwfl.transaction.support.SharkTransactionHolder;
import com.valdador.pwfl.transaction.support.UserTransactionAdapter;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.ResourceTransactionManager;
import org.springframework.transaction.support.SmartTransactionObject;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Transaction manager implementation wrapping Shark transactions.
 *
 * @see SharkTransactionManager
 */
public class SharkTransactionManagerImpl extends AbstractPlatformTransactionManager implements
        ResourceTransactionManager, SharkTransactionManager, InternalSharkTransactionManager {

    /**
     * Built from getClass, so a subclass logs under its own class name.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Per-thread map from transactionId to the moment doCommit started; releaseTransaction removes
     * the entry when it measures the duration.
     */
    private final ThreadLocal<Map<Integer, LocalDateTime>> transactionStartTimeMap
            = ThreadLocal.withInitial(HashMap::new);

    /**
     * Resolved lazily from the Spring context by getSharkPerformanceLogger and cached here
     * afterwards.
     */
    private SharkPerformanceLogger sharkPerformanceLogger;

    private Shark shark;

    public SharkTransactionManagerImpl() {
        // With this flag set, Spring calls doRollback when doCommit throws, so a Shark transaction
        // whose commit failed is rolled back before cleanup releases it.
        setRollbackOnCommitFailure(true);
    }

    /**
     * Simulation is checked before the cache, so no logger is returned while simulating. Returns
     * empty when no Spring context exists yet; otherwise it looks the bean up once and keeps it.
     */
    private Optional<SharkPerformanceLogger> getSharkPerformanceLogger() {
        // No performance logging during simulation
        if (SimulationUtils.isInSimulation()) {
            return Optional.empty();
        }
        if (sharkPerformanceLogger != null) {
            return Optional.of(sharkPerformanceLogger);
        }
        if (SpringContext.getInstance() == null) {
            return Optional.empty();
        }
        sharkPerformanceLogger = SpringContext.getBean(SharkPerformanceLogger.class);
        return Optional.of(sharkPerformanceLogger);
    }

    /**
     * Fetches the Shark singleton on first use and keeps it; this same object is the key for every
     * bind, unbind and lookup on the thread.
     */
    private Shark getShark() {
        if (shark == null) {
            shark = Shark.getInstance();
        }
        return shark;
    }

    @Override
    public Object getResourceFactory() {
        return getShark();
    }

    @Override
    public boolean isSharkTransactionActive() {
        final SharkTransactionHolder holder = getTransactionHolder();
        return holder != null && holder.getTransaction() != null;
    }

    /**
     * Throws instead of returning null when nothing is bound to this thread or the bound holder
     * carries no transaction.
     */
    @Override
    public ExtendedSharkTransaction getSharkTransaction() throws IllegalStateException {
        final SharkTransactionHolder holder = getTransactionHolder();
        if (holder == null || holder.getTransaction() == null) {
            throw new IllegalStateException("No shark transaction active for current thread");
        }
        return holder.getTransaction();
    }

    @Override
    public UserTransaction getUserTransaction() {
        // Like getRepositoryTransaction, this wraps the bound transaction in an adapter and throws
        // IllegalStateException through getSharkTransaction when none is bound.
        return UserTransactionAdapter.create(getSharkTransaction());
    }

    public RepositoryTransaction getRepositoryTransaction() {
        return RepositoryTransactionAdapter.create(getSharkTransaction());
    }

    private SharkTransactionHolder getTransactionHolder() {
        // Returns null when nothing is bound to this thread under the Shark key.
        return (SharkTransactionHolder) TransactionSynchronizationManager.getResource(getResourceFactory());
    }

    private void bindTransactionHolder(SharkTransactionHolder transactionHolder) {
        TransactionSynchronizationManager.bindResource(getResourceFactory(), transactionHolder);
    }

    private SharkTransactionHolder unbindTransactionHolder() {
        return (SharkTransactionHolder) TransactionSynchronizationManager.unbindResource(getResourceFactory());
    }

    @Override
    protected Object doGetTransaction() throws TransactionException {
        // A new transaction object is made on each call and picks up any holder already bound,
        // which is how isExistingTransaction detects an outer transaction on this thread.
        final SharkTransactionObject txObject = new SharkTransactionObject();
        txObject.setTransactionHolder(getTransactionHolder());
        return txObject;
    }

    @Override
    protected boolean isExistingTransaction(Object transaction) throws TransactionException {
        SharkTransactionObject txObject = (SharkTransactionObject) transaction;
        // A bound holder makes Spring apply the propagation behaviour (join, suspend or fail)
        // instead of calling doBegin.
        return (txObject.getTransactionHolder() != null);
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) throws TransactionException {

        SharkTransactionObject txObject = (SharkTransactionObject) transaction;
        ExtendedSharkTransaction sharkTransaction = null;

        try {
            // Any exception from here up to the bind, including the
            // CannotCreateTransactionException thrown below, is caught and becomes the cause of a
            // new CannotCreateTransactionException.
            SharkTransaction sharktx = getShark().createTransaction();

            if (sharktx == null) {
                throw new CannotCreateTransactionException("Manager ["
                        + getClass().getName() + "] did not create transaction");
            }

            // The rest of this class depends on ExtendedSharkTransaction for the read-only flag
            // and the DODS-based id, so the Shark factory has to produce that subtype.
            if (!(sharktx instanceof ExtendedSharkTransaction)) {
                throw new CannotCreateTransactionException("Invalid transaction implementation class. "
                        + "Check your shark TransactionFactory configuration");
            }

            sharkTransaction = (ExtendedSharkTransaction) sharktx;

            logger.debug("Acquired new shark transaction [#{}:{}]", transactionId(sharkTransaction),
                    sharkTransaction.getClass().getName());

            if (definition.isReadOnly()) {
                logger.debug("Transaction [{}] will be in read-only mode", transactionId(sharkTransaction));
                sharkTransaction.setReadOnly(true);
            }

            // Binding is the last step, so a failure before it leaves no holder on the thread.
            txObject.setTransactionHolder(new SharkTransactionHolder(sharkTransaction));
            bindTransactionHolder(txObject.getTransactionHolder());

        } catch (Throwable t) {
            // Only a transaction that was actually created needs undoing. It is rolled back, then
            // released in finally even if the rollback fails. Failures of either step are logged
            // rather than thrown, so the original cause t is what reaches the caller.
            if (sharkTransaction != null) {
                try {
                    sharkTransaction.rollback();
                } catch (org.enhydra.shark.api.TransactionException e) {
                    logger.error("Could not rollback transaction after transaction begin error", e);
                } finally {
                    try {
                        releaseTransaction(sharkTransaction);
                    } catch (org.enhydra.shark.api.TransactionException e) {
                        logger.error("Could not release transaction after transaction begin error", e);
                    }
                }
            }
            throw new CannotCreateTransactionException("Could not start shark transaction", t);
        }

    }

    /**
     * Unlocks the processes Shark holds for this transaction and releases it in finally, even when
     * unlocking throws; an exception from unlockProcesses still propagates afterwards. Outside
     * simulation it then removes the start time stored by doCommit and, if one was found, logs the
     * elapsed time; for example, a commit that began 120 ms before release finished is logged with
     * a 120 ms duration.
     */
    protected void releaseTransaction(SharkTransaction transaction) throws org.enhydra.shark.api.TransactionException {

        try {
            getShark().unlockProcesses(transaction);
        } finally {
            transaction.release();

            if (!SimulationUtils.isInSimulation()) {
                LocalDateTime startInclusive = transactionStartTimeMap
                        .get().remove(transactionId((ExtendedSharkTransaction) transaction));
                if (startInclusive != null) {
                    Duration duration = Duration.between(startInclusive, LocalDateTime.now());
                    getSharkPerformanceLogger().ifPresent(sharkPerfLogger -> sharkPerfLogger.info(duration,
                            transactionId((ExtendedSharkTransaction) transaction)));
                }
            }
        }
    }

    @Override
    protected Object doSuspend(Object transaction) throws TransactionException {
        SharkTransactionObject txObject = (SharkTransactionObject) transaction;
        // Clearing the object's reference and unbinding the holder frees the thread for a new
        // transaction; the returned holder is what Spring later hands to doResume.
        txObject.setTransactionHolder(null);
        return unbindTransactionHolder();
    }

    @Override
    protected void doResume(Object transaction, Object suspendedResources) throws TransactionException {
        SharkTransactionHolder transactionHolder = (SharkTransactionHolder) suspendedResources;
        // Puts the suspended holder back on the thread once the inner transaction has completed.
        bindTransactionHolder(transactionHolder);
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) throws TransactionException {
        SharkTransactionObject txObject = (SharkTransactionObject) status.getTransaction();
        ExtendedSharkTransaction transaction = txObject.getTransactionHolder().getTransaction();

        if (logger.isDebugEnabled()) {
            // The start time is recorded only when debug logging is on, so releaseTransaction
            // reports performance only for those commits.
            transactionStartTimeMap.get().put(transactionId(transaction), LocalDateTime.now());
            logger.debug("Commiting shark transaction [{}]", transactionId(transaction));
        }

        try {
            transaction.commit();
        } catch (org.enhydra.shark.api.TransactionException e) {
            // Surfacing the failure as a Spring TransactionException lets
            // rollback-on-commit-failure trigger doRollback.
            throw new TransactionSystemException(
                    "Could not commit shark transaction [" + transactionId(transaction) + "]", e);
        }
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) throws TransactionException {
        SharkTransactionObject txObject = (SharkTransactionObject) status.getTransaction();
        ExtendedSharkTransaction transaction = txObject.getTransactionHolder().getTransaction();

        if (logger.isDebugEnabled()) {
            logger.debug("Rolling back shark transaction [{}]", transactionId(transaction));
        }

        try {
            transaction.rollback();
        } catch (org.enhydra.shark.api.TransactionException e) {
            throw new TransactionSystemException(
                    "Cannot rollback transaction [" + transactionId(transaction) + "]", e);
        }
    }

    @Override
    protected void doSetRollbackOnly(DefaultTransactionStatus status) throws TransactionException {
        SharkTransactionObject txObject = (SharkTransactionObject) status.getTransaction();
        ExtendedSharkTransaction transaction = txObject.getTransactionHolder().getTransaction();

        if (logger.isDebugEnabled()) {
            logger.debug("Setting rollback-only on shark transaction [{}]", transactionId(transaction));
        }
        // The flag is set on the shared holder rather than on this object alone, so the outer
        // transaction that owns the holder sees it and rolls back.
        txObject.setRollbackOnly();
    }

    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        SharkTransactionObject txObject = (SharkTransactionObject) transaction;

        // Unbinding comes first, so the thread no longer carries the holder even if the release
        // below fails.
        unbindTransactionHolder();

        ExtendedSharkTransaction sharkTransaction = txObject.getTransactionHolder().getTransaction();

        if (logger.isDebugEnabled()) {
            logger.debug("Releasing shark transaction [{}]", transactionId(sharkTransaction));
        }

        try {
            releaseTransaction(sharkTransaction);
        } catch (org.enhydra.shark.api.TransactionException e) {
            throw new TransactionSystemException(
                    "Cannot release shark transaction [" + transactionId(sharkTransaction) + "]", e);
        } finally {
            // Runs even when release throws, so the holder is cleared on every path.
            txObject.getTransactionHolder().clear();
        }
    }

    /**
     * Keys the start-time map and log messages by the hash code of the DODS transaction; a null
     * argument gives -1.
     */
    private int transactionId(final ExtendedSharkTransaction transaction) {
        if (transaction != null) {
            return transaction.getDODSTransaction().hashCode();
        }
        return -1;
    }

    /**
     * The per-call transaction object that Spring passes back into the do* methods. Rollback-only
     * state is stored in the holder, so every object sharing that holder sees the same flag; flush
     * has nothing to do here.
     */
    private static class SharkTransactionObject implements SmartTransactionObject {

        private SharkTransactionHolder transactionHolder;

        public void setTransactionHolder(SharkTransactionHolder transactionHolder) {
            this.transactionHolder = transactionHolder;
        }

        public SharkTransactionHolder getTransactionHolder() {
            return transactionHolder;
        }

        public void setRollbackOnly() {
            getTransactionHolder().setRollbackOnly();
        }

        @Override
        public boolean isRollbackOnly() {
            return getTransactionHolder().isRollbackOnly();
        }

        @Override
        public void flush() {
        }
    }

}
