/*
 * Keeps process locks in memory in two maps: locks gives the transaction holding each process id,
 * and transactionLocks gives the process ids each transaction holds, so both unlock forms and
 * getLocks see the same state. lock waits on this object's monitor until a process's owner entry
 * clears, and each unlock calls notifyAll so that waiters check again. configure reads the default
 * timeout and should run before lock. Every acquire, wait, timeout and release is reported to
 * tracker, whose snapshot getThreadStatesSnapshot exposes.
 */
package com.talrarex.enhydra.shark;

import com.talrarex.enhydra.shark.exception.LockTimeoutException;
import com.valdador.pwfl.shark.SharkContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.processlocking.LockMaster;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/**
 * Lock master of one server: process locks held in memory by the transaction that took them. A
 * transaction waits for a process locked by another one until it is unlocked or the timeout passes;
 * ProcessLockTracker refuses a wait that would close a deadlock and keeps the thread states.
 */
@Slf4j(topic = "Concurrent")
public class PlusWorkflowLockMaster implements LockMaster {

	static final String TOUT_PARM_NAME = "PlusWorkflowLockMaster.Timeout";

	private final ProcessLockTracker tracker = new ProcessLockTracker();
	/**
	 * Process id to owning transaction; at most one owner per process.
	 */
	private final Map<String, SharkTransaction> locks = new HashMap<>();
	/**
	 * Reverse index of locks; the LinkedHashSet keeps the order in which a transaction took its
	 * locks.
	 */
	private final Map<SharkTransaction, Set<String>> transactionLocks = new HashMap<>();

	/**
	 * A value of zero or less means no deadline, so a waiter blocks until it is notified.
	 */
	private long defaultTimeout = -1;
	private CallbackUtilities callback;

	@Override
	public void configure(CallbackUtilities cbImpl) throws RootException {
		if (null == cbImpl)
			throw new RootException("Cannot configure without call back impl.");
		callback = cbImpl;
		defaultTimeout = Long.parseLong(callback.getProperty(TOUT_PARM_NAME, "-1"));
	}

	@Override
	public boolean lock(SharkTransaction t, String processId, Long timeout) throws RootException {
		if (null == processId) {
			return true;
		}
		// A SharkContext on the current thread overrides the argument, and its seconds are turned
		// into milliseconds (30 s becomes 30000 ms).
		timeout = SharkContext.LOCAL.currentOptional()
				.map(sharkContext -> sharkContext.getProcessLockTimeoutSeconds() * 1000L)
				.orElse(timeout);
		// With no timeout given, the configured default applies; with the default of -1,
		// checkTimeout is false and wait(0) waits until notified.
		long limit = null == timeout ? defaultTimeout : timeout;
		boolean checkTimeout = 0 < limit;
		// The deadline is fixed before entering the monitor, so time spent blocked on synchronized
		// also counts toward the limit.
		long deadline = System.currentTimeMillis() + limit;
		Thread current = Thread.currentThread();
		synchronized (this) {
			SharkTransaction owner = locks.get(processId);
			// Reentrant case: a transaction that already owns the process succeeds without
			// recording the lock a second time.
			if (owner == t) {
				return true;
			}
			// This is a loop because notifyAll wakes every waiter, another one may take the lock
			// first, and wait may also return early.
			while (owner != null) {
				tracker.onLockAwaiting(current, processId);
				// With a limit of 5000 ms and 3200 ms already elapsed, wait is 1800.
				long wait = checkTimeout ? deadline - System.currentTimeMillis() : 0;
				if (checkTimeout && wait <= 0) {
					tracker.onLockTimeout(current, processId);
					LockTimeoutException tme = new LockTimeoutException(processId, "Timeout expired waiting on " + processId);
					log.warn(tme.getMessage());
					throw tme;
				}
				try {
					// wait releases the monitor, which lets unlock run and clear the owner.
					wait(wait);
				} catch (InterruptedException e) {
					tracker.onLockTimeout(current, processId);
					// Restores the interrupt flag that was cleared by the catch, so callers
					// further up still see it.
					Thread.currentThread().interrupt();
					throw new TransactionException(String.format("Received interrupt signal during lock awaiting on %s", processId), e);
				}
				owner = locks.get(processId);
			}
			locks.put(processId, t);
			transactionLocks.computeIfAbsent(t, key -> new LinkedHashSet<>()).add(processId);
			tracker.onLockAcquired(current, processId);
			return true;
		}
	}

	@Override
	public synchronized void unlock(SharkTransaction t, String processId) throws RootException {
		// A call for a process that t does not hold is ignored without an error.
		if (locks.get(processId) != t) {
			return;
		}
		locks.remove(processId);
		Set<String> held = transactionLocks.get(t);
		if (held != null) {
			held.remove(processId);
			// Removes the empty set so transactions with no locks do not stay in the map.
			if (held.isEmpty()) {
				transactionLocks.remove(t);
			}
		}
		tracker.onLockUnlock(Thread.currentThread(), processId);
		notifyAll();
	}

	@Override
	public synchronized void unlock(SharkTransaction t) throws RootException {
		Set<String> held = transactionLocks.remove(t);
		if (held != null) {
			held.forEach(locks::remove);
		}
		tracker.onAllLockUnlock(Thread.currentThread());
		notifyAll();
	}

	@Override
	public synchronized List getLocks(SharkTransaction t) throws RootException {
		// Returns a copy in acquisition order, taken under the monitor, so later lock changes do
		// not show through.
		return new ArrayList<>(transactionLocks.getOrDefault(t, Set.of()));
	}

	public Map<Long, ProcessLockThreadState> getThreadStatesSnapshot() {
		return tracker.getThreadStatesSnapshot();
	}
}
