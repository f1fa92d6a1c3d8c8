package com.talrarex.enhydra.shark.distributed;

import com.talrarex.enhydra.shark.ProcessLockState;
import com.talrarex.enhydra.shark.ProcessLockThreadState;
import com.talrarex.enhydra.shark.exception.LockTimeoutException;
import com.talrarex.enhydra.shark.exception.ProcessDeadlockException;
import com.valdador.pwfl.shark.SharkContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import lombok.Generated;
import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.processlocking.LockMaster;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.processlocking.data.ProcessLock;
import org.enhydra.shark.processlocking.data.ProcessLockAwait;
import org.glowroot.agent.api.Instrumentation;
import org.hibernate.exception.ConstraintViolationException;

/**
 * {@link DistributedLockMaster} is responsible for managing process locks across multiple nodes using database as single source of truth regarding
 * what locks are currently applied.
 * <p>
 * Configuration sample:
 * <code><pre>
 *             &lt;string name="enginename"&gt;distributedLockMaster&lt;/string&gt;
 *             &lt;string name="DistributedLockMaster.Timeout"&gt;30000&lt;/string&gt;
 *             &lt;string name="DistributedLockMaster.LockWaitTime"&gt;500&lt;/string&gt;
 * </pre></code>
 */
@Slf4j
public class DistributedLockMaster implements LockMaster {

	private static final String NODE_ID_ENVIRONMENTAL_VARIABLE_NAME = "PWFL_NODE_ID";
	/**
	 * Enum representing the result of verifying lock for given attempt
	 */
	private enum LockResult {
		ACQUIRED, ALREADY_LOCKED, AWAITING
	}
	
	static final String ENG_PARAM_NAME = "enginename";
	static final String TOUT_PARM_NAME = "DistributedLockMaster.Timeout";
	static final String LWT_PARAM_NAME = "DistributedLockMaster.LockWaitTime";
	
	private Long defaultTimeout = null;
	private long lockWaitTime;
	private CallbackUtilities callback;

	/**
	 * Set to true once abandoned locks from previous run have been cleared during configuration
	 */
	private boolean cleanStarted = false;
    /**
     * Map of current locking transactions and their corresponding state
     */
    private final ConcurrentMap<LockingTransaction, TransactionState> currentTransactions = new ConcurrentHashMap<>();
    /**
     * Locks which failed when they should be deleted from lock master table
     */
    private final Set<UnlockAttempt> locksForDeferredUnlock = ConcurrentHashMap.newKeySet();
    /**
     * Lock await attempts which failed when they should be deleted from lock master table
     */
    private final Set<UnlockAwaitAttempt> lockAwaitsForDeferredUnlock = ConcurrentHashMap.newKeySet();
    /**
     * Identifier of the node, taken from environmental variable and stored with rows in process lock tables
     */
    private String nodeId;
    /**
     * DAO responsible to access database regarding lock-specific queries
     */
    private DistributedLockMasterDao lockMasterDao;
	
    @Override
	public void configure(CallbackUtilities cbImpl) throws RootException {
		if (null == cbImpl)
			throw new RootException("Cannot configure without call back impl.");
		callback = cbImpl;
		String lockMasterName = callback.getProperty(ENG_PARAM_NAME, "distributedLockMaster");
		defaultTimeout = Long.parseLong(callback.getProperty(TOUT_PARM_NAME, "-1"));
		lockWaitTime = Long.parseLong(callback.getProperty(LWT_PARAM_NAME, "1000"));
		callback.debug(lockMasterName + " startup, timeout is " + defaultTimeout);

		nodeId = Optional.ofNullable(System.getenv(NODE_ID_ENVIRONMENTAL_VARIABLE_NAME))
				.orElseThrow(() -> new IllegalStateException(String.format("Environment variable [%s] is not present", NODE_ID_ENVIRONMENTAL_VARIABLE_NAME)));
		
		lockMasterDao = new DistributedLockMasterDaoImpl(nodeId);
		
		clearPossiblyAbandonedLocksFromPreviousRun();
	}

	/**
	 * To be called only for tests, to initialize instance variables with given values
	 * @param cbImpl {@link CallbackUtilities}
	 * @param nodeId String
	 * @param lockMasterDao {@link DistributedLockMasterDao}
	 * @throws RootException if cbImpl is null
	 */
	void configureForTest(CallbackUtilities cbImpl,
							 String nodeId,
							 DistributedLockMasterDao lockMasterDao) throws RootException {
		if (null == cbImpl)
			throw new RootException("Cannot configure without call back impl.");
		callback = cbImpl;
		defaultTimeout = -1L;
		lockWaitTime = 1000;
		
		this.nodeId = nodeId;
		this.lockMasterDao = lockMasterDao;
		
		clearPossiblyAbandonedLocksFromPreviousRun();
	}
	
	private void clearPossiblyAbandonedLocksFromPreviousRun() throws TransactionException {
		if (!cleanStarted) {
			lockMasterDao.clearPossiblyAbandonedLocksFromPreviousRun();
			cleanStarted = true;
		}
	}
	
	public boolean lock(SharkTransaction t, String processId) throws RootException {
		return lock(t, processId, null);
	}

	@Override
	public boolean lock(SharkTransaction t, String processId, Long timeout) throws RootException {

		if (null != processId) {
			timeout = SharkContext.LOCAL.currentOptional()
									    .map(sharkContext -> sharkContext.getProcessLockTimeoutSeconds() * 1000L)
									    .orElse(timeout);
			if (null == timeout)
			   timeout = defaultTimeout;
			long limit = timeout;
			boolean checkTimeout = (0 < limit);
			limit += System.currentTimeMillis();

			LockAttempt lockAttempt = new LockAttempt(nodeId, t, processId);
			switch (hasLock(lockAttempt)) {
				case ACQUIRED:
					return tracedAcquiredLock(processId);
				case ALREADY_LOCKED:
					return true;
				case AWAITING:
					return tracedAwaitingLock(lockAttempt, limit, checkTimeout);
			}
		}
		return true;
	}

	@Instrumentation.TraceEntry(timer = "Locking process id",
				message = "Locking process id [{{0}}]")
	private boolean tracedAcquiredLock(String processId) {
		return true;
	}

	@Instrumentation.TraceEntry(timer = "Locking process id",
				message = "Locking process id [{{0}}]")
	private boolean tracedAwaitingLock(LockAttempt lockAttempt, long limit, boolean checkTimeout) throws RootException {
		do {
			try {
				Thread.sleep(lockWaitTime);
			} catch (InterruptedException e) {
				throw new TransactionException(String.format("Received interrupt signal during lock awaiting on %s", lockAttempt), e);
			}
			if (checkTimeout && System.currentTimeMillis() > limit) {
				LockTimeoutException tme = new LockTimeoutException(lockAttempt.processId(), "Timeout expired waiting on " + lockAttempt.processId());
				callback.error("DistributedLockMaster", tme);
				throw tme;
			}
		} while (hasLock(lockAttempt) == LockResult.AWAITING);
		return false;
	}
	
	/**
	 * Checks if current transaction holds a lock. If it does not hold lock, then it tries to acquire lock.
	 * @param lockAttempt {@link LockAttempt}
	 * @return {@link LockResult} of the check
	 * @throws TransactionException if the lock could not be checked or a deadlock was detected
	 */
	@Instrumentation.Timer("checking process lock")
	private synchronized LockResult hasLock(LockAttempt lockAttempt) throws TransactionException {
		LockingTransaction currentTransaction = new LockingTransaction(lockAttempt);
		TransactionState transactionState = currentTransactions.get(currentTransaction);
		if (transactionState != null && transactionState.isDeadlocked()) {
			UnlockAwaitAttempt unlockAwaitAttempt = new UnlockAwaitAttempt(lockAttempt);
			tryUnmarkLockAwaitingSafely(unlockAwaitAttempt);

			Thread currentThread = Thread.currentThread();
			throw new ProcessDeadlockException(String.format("Deadlock attempt occurred by thread (id: %d, name: %s) on %s.",
					currentThread.getId(),
					currentThread.getName(),
					lockAttempt));
		} else {
			Optional<ProcessLock> processLockOpt = findCurrentProcessLock(lockAttempt);
			if (processLockOpt.isPresent()) {
				ProcessLock processLock = processLockOpt.get();

				return lockByPresentProcessLock(lockAttempt, processLock);
			} else {
				return lockByAbsentAbsentProcessLock(lockAttempt);

			}
		}

	}

	/**
	 * This method verifies if lock was acquired by the same transaction (when it is a reentrant operation) or is held by other transaction.
	 * In the latter case it inserts new process lock await record.
	 *
	 * @param lockAttempt {@link LockAttempt}
	 * @param processLock {@link ProcessLock} - currently present on the database
	 * @return {@link LockResult#ALREADY_LOCKED} or {@link LockResult#AWAITING}
	 */
	private LockResult lockByPresentProcessLock(LockAttempt lockAttempt, ProcessLock processLock) {
		boolean nodeIdEqual = lockAttempt.nodeId().equals(processLock.getNodeId());
		boolean transactionIdEqual = lockAttempt.transactionId().equals(processLock.getTransactionId());
		boolean processIdEqual = lockAttempt.processId().equals(processLock.getProcessId());
		if (nodeIdEqual && transactionIdEqual && processIdEqual) {
			return LockResult.ALREADY_LOCKED;
		} else {
			LockAwaitAttempt lockAwaitAttempt = new LockAwaitAttempt(lockAttempt);
			tryMarkLockAwaitingSafely(lockAwaitAttempt);

			return LockResult.AWAITING;
		}
	}

	/**
	 * This method verifies if the lock can be inserted to database in this transaction.
	 * If not, then it inserts {@link ProcessLockAwait} into database, indicating that there is current process locking attempt.
	 *
	 * @param lockAttempt {@link LockAttempt}
	 * @return {@link LockResult#ACQUIRED} or {@link LockResult#AWAITING}
	 * @throws TransactionException if exception occurred during lock attempt
	 */
	private LockResult lockByAbsentAbsentProcessLock(LockAttempt lockAttempt) throws TransactionException {
		boolean lockedSuccessfully = tryAcquireLock(lockAttempt);
		if (lockedSuccessfully) {
			/*
			We have successfully acquired lock - remove corresponding awaiting entities
			*/
			UnlockAwaitAttempt unlockAwaitAttempt = new UnlockAwaitAttempt(lockAttempt);
			tryUnmarkLockAwaitingSafely(unlockAwaitAttempt);

			return LockResult.ACQUIRED;
		} else {
			//Process lock probably exists in lock master DB - mark awaiting before next attempt
			LockAwaitAttempt lockAwaitAttempt = new LockAwaitAttempt(lockAttempt);
			tryMarkLockAwaitingSafely(lockAwaitAttempt);

			return LockResult.AWAITING;
		}
	}

	/**
	 * @return true if inserted lock successfully, false if there was constraint violation on insert of the lock
	 */
	private boolean tryAcquireLock(LockAttempt lockAttempt) throws TransactionException {
		try {
			lockMasterDao.insertLock(lockAttempt.nodeId(),
									 lockAttempt.transactionId(),
									 lockAttempt.processId());
			currentTransactions.putIfAbsent(new LockingTransaction(lockAttempt), new TransactionState(Thread.currentThread()));
			return true;
		} catch (TransactionException e) {
			if (e.getCause() instanceof ConstraintViolationException) {
				ConstraintViolationException constraintViolationException = ((ConstraintViolationException) e.getCause());
				String jdbcErrorText = constraintViolationException.getCause() != null ? constraintViolationException.getCause().getMessage() : constraintViolationException.getMessage();
				log.trace("Constraint violation on insert by {}, most likely lock is held by other node: {}", lockAttempt, jdbcErrorText);
				currentTransactions.putIfAbsent(new LockingTransaction(lockAttempt), new TransactionState(Thread.currentThread()));
				return false;
			} else
				throw new TransactionException(String.format("Error occurred while inserting process lock by %s", lockAttempt), e);
		} catch (Exception e) {
			throw new TransactionException(String.format("Unknown error occurred while inserting process lock by %s", lockAttempt), e);
		}
	}
	private Optional<ProcessLock> findCurrentProcessLock(LockAttempt lockAttempt) throws TransactionException {
		try {
			return lockMasterDao.findProcessLock(lockAttempt.processId());
		} catch (Exception e) {
			currentTransactions.remove(new LockingTransaction(lockAttempt));
			throw new TransactionException(String.format("Unknown error occurred while getting current process lock by %s", lockAttempt), e);
		}
	}

	private void tryMarkLockAwaitingSafely(LockAwaitAttempt lockAwaitAttempt) {
		try {
			lockMasterDao.insertLockAwaiting(lockAwaitAttempt.nodeId(),
											 lockAwaitAttempt.transactionId(),
											 lockAwaitAttempt.processId());
		} catch (TransactionException e) {
			if (e.getCause() instanceof ConstraintViolationException) {
				ConstraintViolationException constraintViolationException = ((ConstraintViolationException) e.getCause());
				String jdbcErrorText = constraintViolationException.getCause() != null ? constraintViolationException.getCause().getMessage() : constraintViolationException.getMessage();
				log.trace("Constraint violation on insert by {}, it is most likely already inserted by previous lock attempts: {}", lockAwaitAttempt, jdbcErrorText);
			} else {
				log.warn("Error occurred while inserting process lock awaiting by {} - skip inserting it, however it increases chance for deadlock occurrence",
						 lockAwaitAttempt,
						 e);
			}
		} catch (Exception e) {
			log.warn("Unknown error occurred while inserting process lock awaiting by {} - skip inserting it, however it increases chance for deadlock occurrence",
					 lockAwaitAttempt,
					 e);
		}
	}

	private void tryUnmarkLockAwaitingSafely(UnlockAwaitAttempt unlockAwaitAttempt) {
		try {
			lockMasterDao.deleteLockAwaiting(unlockAwaitAttempt.nodeId(),
											 unlockAwaitAttempt.transactionId(),
											 unlockAwaitAttempt.processId());
		} catch (Exception e) {
			log.warn("Failed to delete process lock await at {}, scheduling async lock await unlocking",
					 unlockAwaitAttempt,
					 e);
			lockAwaitsForDeferredUnlock.add(unlockAwaitAttempt);
		}
	}

	@Override
	@Instrumentation.TraceEntry(timer = "Unlocking process id",
				message = "Unlocking process id [{{1}}]")
	public void unlock(SharkTransaction t, String processId) throws RootException {
		if (processId == null)
			return;

		UnlockAttempt unlockAttempt = new UnlockAttempt(nodeId, t, processId);
		synchronized (this) {
			try {
				lockMasterDao.deleteLock(unlockAttempt.nodeId(),
										 unlockAttempt.transactionId(),
										 unlockAttempt.processId());
			} catch (Exception e) {
				log.warn("Failed to delete process lock at {}, scheduling async lock unlocking", unlockAttempt, e);
				locksForDeferredUnlock.add(unlockAttempt);
			}
			currentTransactions.remove(new LockingTransaction(unlockAttempt));
		}
	}

	@Override
	@Instrumentation.TraceEntry(timer = "Unlocking all process ids",
				message = "Unlocking all process ids")
	public synchronized void unlock(SharkTransaction t) throws RootException {
		UnlockAttempt unlockAttempt = new UnlockAttempt(nodeId, t);
		try {
			lockMasterDao.deleteLocks(unlockAttempt.nodeId(),
									  unlockAttempt.transactionId());
		} catch (Exception e) {
			log.warn("Failed to delete process locks at {}, scheduling async lock unlocking", unlockAttempt, e);
			locksForDeferredUnlock.add(unlockAttempt);
		}
		currentTransactions.remove(new LockingTransaction(unlockAttempt));
	}
	
	public void tryToUnlockDeferredLocksSafely() {
		Iterator<UnlockAttempt> iterator = locksForDeferredUnlock.iterator();
		while (iterator.hasNext()) {
			UnlockAttempt unlockAttempt = iterator.next();
			log.info("Unlocking deferred process lock {}", unlockAttempt);
			try {
				if (unlockAttempt.isProcessSpecific()) {
					lockMasterDao.deleteLock(unlockAttempt.nodeId(),
											 unlockAttempt.transactionId(),
											 unlockAttempt.processId());
				} else {
					lockMasterDao.deleteLocks(unlockAttempt.nodeId(),
											  unlockAttempt.transactionId());
				}
				iterator.remove();
			} catch (Exception e) {
				log.warn("Failed to unlock deferred lock {}, will try to unlock it in next periodical grouped attempt", unlockAttempt, e);
			}
		}
	}

	public void tryToUnlockDeferredLockAwaitsSafely() {
		Iterator<UnlockAwaitAttempt> iterator = lockAwaitsForDeferredUnlock.iterator();
		while (iterator.hasNext()) {
			UnlockAwaitAttempt unlockAwaitAttempt = iterator.next();
			log.info("Unlocking deferred process lock await {}", unlockAwaitAttempt);
			try {
				lockMasterDao.deleteLockAwaiting(unlockAwaitAttempt.nodeId(),
												 unlockAwaitAttempt.transactionId(),
												 unlockAwaitAttempt.processId());
				iterator.remove();
			} catch (Exception e) {
				log.warn("Failed to unlock deferred lock await {}, will try to unlock it in next periodical grouped attempt", unlockAwaitAttempt, e);
			}
		}
	}

	@Override
	public List getLocks(SharkTransaction t) throws RootException {
		return retrieveLocks(LockAttempt.getTransactionDatabaseId(t));
	}
	
	private synchronized List<String> retrieveLocks(String currentTransactionId) throws TransactionException {
		LockAttempt lockAttempt = new LockAttempt(nodeId, currentTransactionId);
		try {
			return lockMasterDao.getProcessLocks(nodeId, currentTransactionId)
								.stream()
								.map(ProcessLock::getProcessId)
								.collect(Collectors.toCollection(ArrayList::new));
		} catch (Exception e) {
			throw new TransactionException(String.format("Unknown error occurred while retrieving process lock by %s", lockAttempt), e);
		}
	}
	
	public Map<LockingTransaction, TransactionState> getCurrentTransactionsSnapshot() {
		return new HashMap<>(currentTransactions);
	}
	
	/**
	 * Get current runtime locking state for all thread statuses
	 * @return map of {@link Thread#getId()} to {@link ProcessLockThreadState} representing different states in locking process for all currently active threads
	 */
	public synchronized Map<Long, ProcessLockThreadState> getThreadStatesSnapshot() throws TransactionException {
		Map<Long, ProcessLockThreadState> threadStates = new HashMap<>();
		Map<LockingTransaction, TransactionState> currentTransactions = getCurrentTransactionsSnapshot();
		List<ProcessLock> processLocks = lockMasterDao.getAllProcessLocks();
		List<ProcessLockAwait> processLockAwaits = lockMasterDao.getAllProcessLockAwaits();
		currentTransactions.forEach((lockingTransaction, transactionState) -> {
			Thread thread = transactionState.getThread();
			ProcessLockThreadState processLockThreadState = threadStates.computeIfAbsent(thread.getId(), threadId -> new ProcessLockThreadState());
			processLocks.stream()
						.filter(processLock -> processLock.getNodeId().equals(lockingTransaction.nodeId())
											   && processLock.getTransactionId().equals(lockingTransaction.transactionId()))
						.forEach(processLock -> {
							ProcessLockState processLockState = new ProcessLockState(processLock.getProcessId());
							processLockState.markAcquired();
							processLockThreadState.getActiveProcessLocks().add(processLockState);
						});
		});
		currentTransactions.forEach((lockingTransaction, transactionState) -> {
			Thread thread = transactionState.getThread();
			ProcessLockThreadState processLockThreadState = threadStates.computeIfAbsent(thread.getId(), threadId -> new ProcessLockThreadState());
			processLockAwaits.stream()
							 .filter(processLockAwait -> processLockAwait.getNodeId().equals(lockingTransaction.nodeId())
													   && processLockAwait.getTransactionId().equals(lockingTransaction.transactionId()))
							 .forEach(processLock -> {
								 ProcessLockState processLockState = new ProcessLockState(processLock.getProcessId());
								 processLockThreadState.getActiveProcessLocks().add(processLockState);
							 });
		});
		
		return threadStates;
	}

	@Generated
	public String getNodeId() {
		return this.nodeId;
	}

	@Generated
	public DistributedLockMasterDao getLockMasterDao() {
		return this.lockMasterDao;
	}
}
