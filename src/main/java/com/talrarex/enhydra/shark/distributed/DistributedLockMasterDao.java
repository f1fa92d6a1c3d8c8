/*
 * Declares the database operations behind the distributed lock master: inserting, finding and
 * deleting process-lock and lock-await rows keyed by node, transaction and process id, plus bulk
 * reads and deadline and abandoned-row upkeep.
 */
package com.talrarex.enhydra.shark.distributed;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.processlocking.data.ProcessLock;
import org.enhydra.shark.processlocking.data.ProcessLockAwait;

public interface DistributedLockMasterDao {
	
	void clearPossiblyAbandonedLocksFromPreviousRun() throws TransactionException;
	
	/**
	 * The lock master reads a TransactionException caused by ConstraintViolationException as the
	 * lock being held elsewhere and starts awaiting; other failures are rethrown.
	 */
	void insertLock(String nodeId, String transactionId, String processId) throws TransactionException;

	void insertLockAwaiting(String nodeId, String transactionId, String processId) throws TransactionException;
	
	/**
	 * Matches on process id only, so the lock master compares node, transaction and process ids to
	 * tell a reentrant lock from a foreign one.
	 */
	Optional<ProcessLock> findProcessLock(String processId) throws TransactionException;
	
	/**
	 * Removes every lock of the transaction on that node; on failure the lock master queues the
	 * attempt for a deferred retry.
	 */
	void deleteLocks(String nodeId, String transactionId) throws TransactionException;
	
	void deleteLock(String nodeId, String transactionId, String processId) throws TransactionException;

	void deleteLockAwaiting(String nodeId, String transactionId, String processId) throws TransactionException;
	
	List<ProcessLock> getProcessLocks(String nodeId, String transactionId) throws TransactionException;
	
	void postponeProcessLocksDeadlines(String nodeId, Date oldDeadline, Date newDeadline) throws TransactionException;

	void postponeProcessLockAwaitsDeadlines(String nodeId, Date oldDeadline, Date newDeadline) throws TransactionException;
	
	int deleteAbandonedProcessLocks() throws TransactionException;

	int deleteAbandonedProcessLockAwaits() throws TransactionException;
	
	List<ProcessLock> getAllProcessLocks() throws TransactionException;
	
	List<ProcessLockAwait> getAllProcessLockAwaits() throws TransactionException;
	
}
