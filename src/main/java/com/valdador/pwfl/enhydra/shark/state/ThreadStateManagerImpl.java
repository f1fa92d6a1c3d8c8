/*
 * Spring component, also reachable statically through get(), that builds a per-thread view of held
 * resources. It pulls snapshots from the Shark lock master, the transaction factory, the
 * user-transaction factory and, when present, the Hikari data source. Each source's map is keyed
 * by thread id, and the entries are merged so that each id gets one ThreadState with that source's
 * list filled in. The throw-on-dangerous-access flag is read once from the experimental features
 * after injection. The private lookups throw IllegalStateException when an engine component is not
 * the extended type, except the data source lookup, which is simply skipped.
 */
package com.valdador.pwfl.enhydra.shark.state;

import com.talrarex.enhydra.shark.ProcessLockThreadState;
import com.talrarex.enhydra.shark.ReadOnlyAwareLockMaster;
import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.talrarex.enhydra.shark.usertransaction.DODSExtendedUserTransactionFactory;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.HikariConnectionThreadState;
import com.valdador.pwfl.database.PlusWorkflowHikariDataSource;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.transaction.SharkTransactionThreadState;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.internal.processlocking.LockMaster;
import org.enhydra.shark.api.internal.transaction.TransactionFactory;
import org.enhydra.shark.api.internal.usertransaction.UserTransactionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Slf4j(topic = "Concurrent")
@Component
@SuppressWarnings("unchecked")
public class ThreadStateManagerImpl implements ThreadStateManager {

    /**
     * Set by the constructor; get() returns null until Spring has created the bean.
     */
    private static ThreadStateManagerImpl INSTANCE;

    @Autowired
    private Experimental experimental;

    private boolean shouldThrowExceptionOnDangerousResourceAccess = false;

    /**
     * The assertion throws IllegalArgumentException if a second instance is created, which keeps
     * get() tied to the first one.
     */
    private ThreadStateManagerImpl() {
        Assert.isNull(INSTANCE, "[Assertion failed] - the object argument must be null");
        INSTANCE = this;
    }

    /**
     * Runs after injection, so experimental is available here but not in the constructor; until
     * this runs the flag stays false.
     */
    @PostConstruct
    private void onInit() {
        shouldThrowExceptionOnDangerousResourceAccess =
                experimental.hasFeature(ExperimentalFeature.RESTRICTED_THREAD_RESOURCES);
    }

    public static ThreadStateManager get() {
        return INSTANCE;
    }

    @Override
    public boolean shouldThrowExceptionOnDangerousResourceAccess() {
        return shouldThrowExceptionOnDangerousResourceAccess;
    }

    @Override
    public Map<Long, ThreadState> getThreadStateMapSnapshot() {
        // Initial capacity only; the map grows as needed.
        Map<Long, ThreadState> threadStateMapSnapshot = new HashMap<>(60);

        // All four sources are read before any merging, so a lookup that finds the wrong component
        // type throws here and no partial map is returned.
        Optional<Map<Long, ProcessLockThreadState>> lockStatesSnapshotOpt = getReadOnlyLockMaster()
                .getThreadStatesSnapshot();

        Map<Long, SharkTransactionThreadState> txStatesSnapshot = getDODSExtendedTransactionFactory()
                .getThreadStatesSnapshot();

        Map<Long, SharkTransactionThreadState> userTxStatesSnapshot = getDODSExtendedUserTransactionFactory()
                .getThreadStatesSnapshot();

        // A data source of another type produces an empty map after two info logs, so no thread
        // gets connection entries.
        Map<Long, HikariConnectionThreadState> connectionStatesSnapshot = getPlusWorkflowHikariDataSource()
                .map(PlusWorkflowHikariDataSource::getThreadStatesSnapshot)
                .orElseGet(() -> {
                    log.info("DataSource is not instance of PlusWorkflowHikariDataSource (probably legacy configuration)");
                    log.info("Skipping hikari connection thread states snapshot");
                    return new HashMap<>(0);
                });

        // The lock snapshot is optional; when it is empty, every ThreadState keeps an empty
        // process-lock list.
        lockStatesSnapshotOpt.ifPresent(lockStatesSnapshot -> {
            lockStatesSnapshot.forEach((id, lockThreadState) -> {
                // computeIfAbsent creates one ThreadState per thread id, and all four loops share
                // it. For example, thread 7 present in the transaction and connection maps ends
                // with both of those lists set and the other two empty.
                ThreadState threadState = threadStateMapSnapshot.computeIfAbsent(id, key -> new ThreadState());
                threadState.setActiveProcessLocks(lockThreadState.getActiveProcessLocks());
            });
        });

        txStatesSnapshot.forEach((id, sharkTransactionThreadState) -> {
            ThreadState threadState = threadStateMapSnapshot.computeIfAbsent(id, key -> new ThreadState());
            threadState.setActiveSharkTransactions(sharkTransactionThreadState.getActiveSharkTransactions());
        });

        userTxStatesSnapshot.forEach((id, sharkUserTransactionThreadState) -> {
            ThreadState threadState = threadStateMapSnapshot.computeIfAbsent(id, key -> new ThreadState());
            threadState.setActiveSharkUserTransactions(sharkUserTransactionThreadState.getActiveSharkTransactions());
        });

        connectionStatesSnapshot.forEach((id, hikariConnectionThreadState) -> {
            ThreadState threadState = threadStateMapSnapshot.computeIfAbsent(id, key -> new ThreadState());
            threadState.setActiveHikariConnections(hikariConnectionThreadState.getActiveHikariConnections());
        });

        return threadStateMapSnapshot;
    }

    @Override
    public void enableThreadStateLogging(DatabaseConfig.ThreadsMonitoring threadsMonitoring) {
        // Transaction logging is enabled on the regular factory first, then on the user factory. A
        // type mismatch or any other IllegalStateException from either is rethrown, wrapped with a
        // common message.
        try {
            getDODSExtendedTransactionFactory().enableTransactionLogging();
            getDODSExtendedUserTransactionFactory().enableTransactionLogging();
        } catch (IllegalStateException e) {
            throw new IllegalStateException("Error occurred while enabling thread state logging.", e);
        }
    }

    /**
     * Looks up the factory from the Shark engine singleton on every call rather than caching it.
     */
    private DODSExtendedTransactionFactory getDODSExtendedTransactionFactory() {
        TransactionFactory transactionFactory = SharkEngineManager.getInstance().getTransactionFactory();

        if (transactionFactory instanceof DODSExtendedTransactionFactory) {
            return (DODSExtendedTransactionFactory) transactionFactory;
        }

        throw new IllegalStateException("TransactionFactory is not an instance of " +
                "DODSExtendedTransactionFactory.");
    }

    private DODSExtendedUserTransactionFactory getDODSExtendedUserTransactionFactory() {
        UserTransactionFactory transactionFactory = SharkEngineManager.getInstance().getUserTransactionFactory();

        if (transactionFactory instanceof DODSExtendedUserTransactionFactory) {
            return (DODSExtendedUserTransactionFactory) transactionFactory;
        }

        throw new IllegalStateException("UserTransactionFactory is not an instance of " +
                "DODSExtendedUserTransactionFactory.");
    }

    private ReadOnlyAwareLockMaster getReadOnlyLockMaster() {
        LockMaster lockMaster = SharkEngineManager.getInstance().getLockMaster();

        if (lockMaster instanceof ReadOnlyAwareLockMaster) {
            return (ReadOnlyAwareLockMaster) lockMaster;
        }

        throw new IllegalStateException("LockMaster is not an instance of ReadOnlyAwareLockMaster.");
    }

    /**
     * Returns empty instead of throwing, unlike the other lookups, so a different data source only
     * drops the connection data.
     */
    private Optional<PlusWorkflowHikariDataSource> getPlusWorkflowHikariDataSource() {
        DataSource dataSource = DataSourceFactory.getDataSource();

        if (dataSource instanceof PlusWorkflowHikariDataSource) {
            return Optional.of((PlusWorkflowHikariDataSource) dataSource);
        }

        return Optional.empty();
    }
}
