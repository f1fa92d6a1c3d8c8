/*
 * Wraps one LockMaster chosen at construction and forwards calls to it, except for read-only
 * transactions, which never lock. For those, lock reports success and unlock does nothing.
 * getLocks reports an empty list. As a result, the wrapped master never sees a read-only
 * transaction and keeps no state for it. Diagnostic snapshots are exposed only for the two known
 * wrapped types.
 */
package com.talrarex.enhydra.shark;

import com.talrarex.enhydra.shark.distributed.DistributedLockMaster;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalConfiguration;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.processlocking.LockMaster;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

@Slf4j(topic = "Concurrent")
public class ReadOnlyAwareLockMaster implements LockMaster {

    @Getter
    private final LockMaster wrapped;

    /**
     * In simulation the local lock master is always used. Otherwise the distributed one is chosen
     * only when its experimental feature is enabled.
     */
    public ReadOnlyAwareLockMaster() {
        if (SimulationUtils.isInSimulation()) {
            this.wrapped = new PlusWorkflowLockMaster();
        } else {
            Experimental experimental = ExperimentalConfiguration.getExperimentalInstance();
            this.wrapped = experimental.hasFeature(ExperimentalFeature.DISTRIBUTED_LOCK_MASTER)
                    ? new DistributedLockMaster()
                    : new PlusWorkflowLockMaster();
        }
    }

    /**
     * Returns empty for any other wrapped type, and when the distributed master fails with
     * TransactionException. That failure is logged as a warning rather than thrown.
     */
    public Optional<Map<Long, ProcessLockThreadState>> getThreadStatesSnapshot() {
        if (wrapped instanceof PlusWorkflowLockMaster) {
            return Optional.ofNullable(((PlusWorkflowLockMaster) wrapped).getThreadStatesSnapshot());
        } else if (wrapped instanceof DistributedLockMaster) {
            try {
                return Optional.ofNullable(((DistributedLockMaster) wrapped).getThreadStatesSnapshot());
            } catch (TransactionException e) {
                log.warn("Unable to obtain thread state snapshot for DistributedLockMaster - returning empty state", e);
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    @Override
    public void configure(CallbackUtilities cbImpl) throws RootException {
        // Configuration is always passed through, since it does not depend on a transaction.
        wrapped.configure(cbImpl);
    }

    @Override
    public boolean lock(SharkTransaction transaction, String processId, Long timeout) throws RootException {
        // Reporting success without locking is what makes skipping unlock for the same transaction
        // consistent.
        if (transaction.isReadOnly()) {
            return true;
        }
        return wrapped.lock(transaction, processId, timeout);
    }

    public boolean lock(SharkTransaction t, String processId) throws RootException {
        // Passes null as the timeout, leaving its meaning to the wrapped lock master.
        return lock(t, processId, null);
    }

    @Override
    public void unlock(SharkTransaction transaction, String processId) throws RootException {
        if (transaction.isReadOnly()) {
            return;
        }
        wrapped.unlock(transaction, processId);
    }

    @Override
    public void unlock(SharkTransaction transaction) throws RootException {
        if (transaction.isReadOnly()) {
            return;
        }
        wrapped.unlock(transaction);
    }

    @Override
    public List getLocks(SharkTransaction t) throws RootException {
        if (t.isReadOnly()) {
            // Read-only transactions hold no locks, so an empty list matches what lock recorded
            // for them.
            return Collections.EMPTY_LIST;
        }
        return wrapped.getLocks(t);
    }
}
