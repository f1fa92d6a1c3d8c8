/*
 * Runs as a periodic timer job for one node. It releases deferred locks and awaits, and extends
 * the deadlines of this node's live rows so they do not expire. It then deletes expired rows of
 * any node and looks for cross-node deadlock cycles. For the deadlock check it builds a wait graph
 * from all lock and await rows: process id maps to the holding transaction, and a transaction maps
 * to the process it awaits. It walks the graph from each await owned by this node, and marks a
 * transaction as deadlocked only when this node owns it.
 */
package com.talrarex.enhydra.shark.distributed;

import com.talrarex.enhydra.shark.ProcessDeadlockLogger;
import com.talrarex.enhydra.shark.ReadOnlyAwareLockMaster;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimerTask;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.internal.processlocking.LockMaster;
import org.enhydra.shark.processlocking.data.ProcessLock;
import org.enhydra.shark.processlocking.data.ProcessLockAwait;

@Slf4j
public class DistributedLockMasterTimerTask extends TimerTask {

  public static final long DELAY_TO_START_MS = 0;
  /**
   * The task runs every 30 s and extends deadlines by one minute. A live row therefore keeps at
   * least about 30 s of headroom while the task keeps running, and a row whose node stops is past
   * its deadline within a minute.
   */
  public static final long PERIOD_BETWEEN_INVOCATIONS_MS = Duration.ofSeconds(30).toMillis();

  public static final Duration POSTPONE_LOCK_DEADLINE_DURATION = Duration.of(1, ChronoUnit.MINUTES);

  private final String nodeId;
  private final DistributedLockMaster wrappedLockMaster;
  private final DistributedLockMasterDao lockMasterDao;

  /**
   * Takes its collaborators from the engine and requires its lock master to be a
   * ReadOnlyAwareLockMaster wrapping a DistributedLockMaster. Otherwise it throws
   * IllegalStateException, naming the class it found.
   */
  public DistributedLockMasterTimerTask() {
    LockMaster lockMaster = SharkEngineManager.getInstance().getLockMaster();
    if (lockMaster instanceof ReadOnlyAwareLockMaster readOnlyAwareLockMaster) {
      LockMaster wrappedLockMaster = readOnlyAwareLockMaster.getWrapped();
      if (wrappedLockMaster instanceof DistributedLockMaster distributedLockMaster) {
        this.wrappedLockMaster = distributedLockMaster;
        this.lockMasterDao = distributedLockMaster.getLockMasterDao();
        this.nodeId = distributedLockMaster.getNodeId();
      } else {
        throw new IllegalStateException(String.format("Wrapped lock master is not an instance of DistributedLockMaster: %s", wrappedLockMaster.getClass().getName()));
      }
    } else {
      throw new IllegalStateException(String.format("Lock master is not an instance of ReadOnlyAwareLockMaster: %s", lockMaster.getClass().getName()));
    }
  }

  /**
   * Lets callers supply the node id, lock master and DAO directly instead of reading them from the
   * engine.
   */
  public DistributedLockMasterTimerTask(String nodeId,
                                        DistributedLockMaster wrappedLockMaster,
                                        DistributedLockMasterDao lockMasterDao) {
    this.nodeId = nodeId;
    this.wrappedLockMaster = wrappedLockMaster;
    this.lockMasterDao = lockMasterDao;
  }

  @Override
  public void run() {
    wrappedLockMaster.tryToUnlockDeferredLocksSafely();
    wrappedLockMaster.tryToUnlockDeferredLockAwaitsSafely();

    // Extending deadlines before the expiry sweep means this node's still-valid rows are moved
    // forward before any row is judged expired in the same run.
    postponeCurrentNodeProcessLocksDeadlines();

    cleanUpExpiredProcessLocks();

    // Each step catches and logs its own exceptions, so a failure in one step never stops the
    // steps after it.
    breakDeadlocksInCurrentNodeIfPresent();
  }

  private void postponeCurrentNodeProcessLocksDeadlines() {
    try {
      // Each block takes its own current time and has its own try. A failure on locks therefore
      // still lets the awaits be extended.
      Date currentDeadline = new Date();
      Date nextDeadLine = Date.from(currentDeadline.toInstant().plus(POSTPONE_LOCK_DEADLINE_DURATION));
      lockMasterDao.postponeProcessLocksDeadlines(nodeId, currentDeadline, nextDeadLine);
    } catch (Exception e) {
      log.warn("Failed to upgrade current valid process locks deadline", e);
    }

    try {
      Date currentDeadline = new Date();
      Date nextDeadLine = Date.from(currentDeadline.toInstant().plus(POSTPONE_LOCK_DEADLINE_DURATION));
      lockMasterDao.postponeProcessLockAwaitsDeadlines(nodeId, currentDeadline, nextDeadLine);
    } catch (Exception e) {
      log.warn("Failed to upgrade current valid process lock awaits deadline", e);
    }
  }

  private void cleanUpExpiredProcessLocks() {
    try {
      int removedAbandonedProcessLocks = lockMasterDao.deleteAbandonedProcessLocks();
      // Logs only when rows were actually removed, so a quiet run leaves no log entry.
      if (removedAbandonedProcessLocks > 0) {
        log.warn("Removed {} expired process locks (most likely due to server node crash)", removedAbandonedProcessLocks);
      }
    } catch (Exception e) {
      log.warn("Failed to perform clean up of expired process locks", e);
    }
    try {
      int removedAbandonedProcessLockAwaits = lockMasterDao.deleteAbandonedProcessLockAwaits();
      if (removedAbandonedProcessLockAwaits > 0) {
        log.warn("Removed {} expired process lock awaits (most likely due to server node crash)", removedAbandonedProcessLockAwaits);
      }
    } catch (Exception e) {
      log.warn("Failed to perform clean up of expired process lock awaits", e);
    }
  }

  private void breakDeadlocksInCurrentNodeIfPresent() {
    try {
      List<ProcessLock> processLocks = lockMasterDao.getAllProcessLocks();
      List<ProcessLockAwait> processLockAwaits = lockMasterDao.getAllProcessLockAwaits();
      // The three snapshots come from separate transactions, so the lock and await lists may
      // reflect slightly different moments.
      Map<LockingTransaction, TransactionState> currentTransactions = wrappedLockMaster.getCurrentTransactionsSnapshot();

      // toMap throws IllegalStateException on a duplicate key. Two lock rows for one process, or,
      // below, two awaits by one transaction, abort the whole check through the catch at the end
      // of this method.
      Map<String, LockingTransaction> locks = processLocks
          .stream()
          .collect(Collectors.toMap(
              ProcessLock::getProcessId,
              LockingTransaction::new
          ));
      Map<LockingTransaction, String> awaitingLocks = processLockAwaits
          .stream()
          .collect(Collectors.toMap(
              LockingTransaction::new,
              ProcessLockAwait::getProcessId
          ));

      // Only awaits from this node start a walk, so each node judges only cycles that begin at its
      // own waiting transactions.
      List<ProcessLockAwait> currentNodeProcessLockAwaits = processLockAwaits
          .stream()
          .filter(processLock -> nodeId.equals(processLock.getNodeId()))
          .toList();

      for (ProcessLockAwait currentNodeProcessLockAwait : currentNodeProcessLockAwaits) {
        breakDeadlockCycleOfLocalLockAwaitOfShortestTransactionIfPresent(
            currentNodeProcessLockAwait, locks, awaitingLocks, currentTransactions
        );
      }
    } catch (Exception e) {
      log.warn("Failed to perform breaking deadlocks (if there were any)", e);
    }
  }

  /**
   * Follows the chain from the await. The requested process leads to its holder, and the holder's
   * own await leads to the next process. The walk stops when a process is unlocked or a
   * transaction is met twice. It also stops when the chain returns to the requesting transaction.
   * Example: T1 awaits P1 held by T2, and T2 awaits P2 held by T1. The walk visits T2, then T1,
   * and finds the cycle [T2, T1].
   */
  private void breakDeadlockCycleOfLocalLockAwaitOfShortestTransactionIfPresent(
      ProcessLockAwait currentNodeProcessLockAwait,
      Map<String, LockingTransaction> locks,
      Map<LockingTransaction, String> awaitingLocks,
      Map<LockingTransaction, TransactionState> currentTransactions
  ) {
    LockingTransaction requestingTransaction = new LockingTransaction(currentNodeProcessLockAwait);
    String processId = currentNodeProcessLockAwait.getProcessId();
    List<LockingTransaction> walkedTransactions = new ArrayList<>();
    Optional<String> requestedProcessIdOpt = Optional.ofNullable(processId);
    while (requestedProcessIdOpt.isPresent()) {
      String requestedProcessId = requestedProcessIdOpt.get();
      Optional<LockingTransaction> lockingTransactionOpt = Optional.ofNullable(locks.get(requestedProcessId));
      // The requested process has no holder, so the chain ends without a deadlock.
      if (lockingTransactionOpt.isEmpty()) {
        break;
      }
      LockingTransaction lockingTransaction = lockingTransactionOpt.get();
      // a cycle not passing through the requesting transaction
      if (walkedTransactions.contains(lockingTransaction)) {
        break;
      }
      walkedTransactions.add(lockingTransaction);
      // The chain came back to the transaction that started the walk, so walkedTransactions holds
      // the whole cycle, ending with the requesting transaction.
      if (lockingTransaction.equals(requestingTransaction)) {
        // The requesting transaction may be absent from this node's snapshot if it has already
        // finished; such an await is skipped and the other awaits are still examined.
        TransactionState requestingTransactionState = currentTransactions.get(requestingTransaction);
        if (requestingTransactionState == null) {
          break;
        }
        LocalDateTime requestingTransactionStartTimestamp = requestingTransactionState.getStartTimestamp();
        log.warn("Found deadlock cycle starting from: {}", requestingTransaction);
        log.warn("Deadlock cycle: {}", walkedTransactions);
        log.warn("Checking if it is shortest transaction happening in current node");
        // The requesting transaction is chosen as victim only if no other cycle member present in
        // the snapshot started after it. Members missing from the snapshot take no part in the
        // comparison.
        boolean existsShorterTransaction = walkedTransactions.stream()
            .filter(currentTransactions::containsKey)
            .filter(walkedTransaction -> !walkedTransaction.equals(requestingTransaction))
            .anyMatch(walkedTransaction -> {
              TransactionState walkedTransactionState = currentTransactions.get(walkedTransaction);
              LocalDateTime walkedTransactionStartTimestamp = walkedTransactionState.getStartTimestamp();
              return walkedTransactionStartTimestamp.isAfter(requestingTransactionStartTimestamp);
            });
        if (existsShorterTransaction) {
          log.warn("{} is not the shortest one in deadlock cycle, skipping it",requestingTransaction);
        } else {
          // Breaks ties among members that started at the same instant: the one with the smallest
          // transactionId wins. With two such transactions "a" and "b", only the walk started from
          // "a" marks its transaction. The walk from "b" skips, so exactly one of them is marked.
          LockingTransaction chosenTargetTransaction = walkedTransactions.stream()
              .filter(currentTransactions::containsKey)
              .filter(walkedTransaction -> {
                TransactionState walkedTransactionState = currentTransactions.get(walkedTransaction);
                LocalDateTime walkedTransactionStartTimestamp = walkedTransactionState.getStartTimestamp();
                return walkedTransactionStartTimestamp.equals(requestingTransactionStartTimestamp);
              })
              .min(Comparator.comparing(LockingTransaction::transactionId))
              .orElse(requestingTransaction);
          if (chosenTargetTransaction.equals(requestingTransaction)) {
            log.warn("{} is the shortest one in deadlock cycle, breaking deadlock cycle by marking transaction as deadlocked", requestingTransaction);
            // Only the local transaction's state is changed here; its lock rows stay until that
            // transaction releases them.
            requestingTransactionState.markDeadlocked();
            LockAttempt lockAttempt = new LockAttempt(currentNodeProcessLockAwait);
            ProcessDeadlockLogger.logDistributedProcessDeadlock(
                lockAttempt, locks, awaitingLocks, currentTransactions, walkedTransactions
            );
          } else {
            log.warn("{} is the shortest one in deadlock cycle, but not the only one, skipping it in favor of {}", requestingTransaction, chosenTargetTransaction);
          }
        }
        break;
      }
      // Moves to the process the current holder is waiting for. No await ends the loop, because
      // the Optional is then empty.
      requestedProcessIdOpt = Optional.ofNullable(awaitingLocks.get(lockingTransaction));
    }
  }
}
