/*
 * Stores and queries the rows that track which transaction on which node holds, or waits for, a
 * process lock, so that nodes sharing one database see the same lock state. Every public method
 * runs its query in its own new session and transaction through the wrapper, and commits before
 * returning. Nothing is shared between calls, so two calls are never atomic together. Lock and
 * await rows carry a deadline one minute ahead; the timer task pushes live deadlines forward and
 * deletes rows whose deadline has passed.
 */
package com.talrarex.enhydra.shark.distributed;

import jakarta.persistence.LockModeType;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.processlocking.data.ProcessLock;
import org.enhydra.shark.processlocking.data.ProcessLockAwait;

public class DistributedLockMasterDaoImpl implements DistributedLockMasterDao {

  /**
   * Only clearPossiblyAbandonedLocksFromPreviousRun reads this field. The other methods take their
   * own nodeId parameter, which shadows it, so they act on whatever node the caller passes.
   */
  private final String nodeId;
  private final DistributedLockMasterTransactionWrapper transactionWrapper;

  public DistributedLockMasterDaoImpl(String nodeId) throws RootException {
    this.nodeId = nodeId;
    // Building the wrapper builds a Hibernate session factory. A RootException from that step
    // therefore escapes this constructor.
    this.transactionWrapper = new DistributedLockMasterTransactionWrapper();
  }

  @Override
  public void clearPossiblyAbandonedLocksFromPreviousRun() throws TransactionException {
    transactionWrapper.doInNewHibernateTransaction(session -> {
        session.createQuery("delete from ProcessLock where nodeId = :nodeId")
            .setParameter("nodeId", nodeId)
            .executeUpdate();
    });
  }

  @Override
  public void insertLock(String nodeId, String transactionId, String processId) throws TransactionException {
    transactionWrapper.doInNewHibernateTransaction(session -> {
        // The deadline starts one minute after the insert. For example, a lock saved at t = 0 s
        // expires at t = 60 s unless the timer task extends it first.
        session.save(ProcessLock
            .builder()
            .nodeId(nodeId)
            .transactionId(transactionId)
            .processId(processId)
            .deadline(Date.from(Instant.now().plus(1, ChronoUnit.MINUTES)))
            .build());
    });
  }

  @Override
  public void insertLockAwaiting(String nodeId, String transactionId, String processId) throws TransactionException {
    transactionWrapper.doInNewHibernateTransaction(session -> {
      // The outer select yields a row only when an await with the same node, transaction and
      // process already exists. Its presence means the method saves nothing, so a repeated call
      // does not add a second await row.
      boolean hasProcessLockAwaiting = session
          .createQuery(
              "select 1 " +
              "from ProcessLockAwait " +
              "where exists (" +
                  "select 1 " +
                  "from ProcessLockAwait " +
                  "where nodeId = :nodeId " +
                  "and transactionId = :transactionId " +
                  "and processId = :processId" +
              ")"
          )
          .setParameter("nodeId", nodeId)
          .setParameter("transactionId", transactionId)
          .setParameter("processId", processId)
          .uniqueResultOptional()
          .isPresent();
      if (!hasProcessLockAwaiting) {
        session.save(ProcessLockAwait
            .builder()
            .nodeId(nodeId)
            .transactionId(transactionId)
            .processId(processId)
            .deadline(Date.from(Instant.now().plus(1, ChronoUnit.MINUTES)))
            .build());
      }
    });
  }

  @Override
  public Optional<ProcessLock> findProcessLock(String processId) throws TransactionException {
    // Expects at most one lock row per process id. Hibernate reports several matches as an error,
    // which the wrapper rethrows as a TransactionException. An empty Optional means the process is
    // currently unlocked.
    return transactionWrapper.doInNewHibernateTransaction(session -> {
          return session
              .createQuery(
                  "from ProcessLock " +
                  "where processId = :processId",
                  ProcessLock.class
          )
          .setParameter("processId", processId)
          .uniqueResultOptional();
    });
  }

  @Override
  public void deleteLockAwaiting(String nodeId, String transactionId, String processId) throws TransactionException {
    // Deleting a row that does not exist simply affects zero rows and raises no error.
    transactionWrapper.doInNewHibernateTransaction(session -> {
        session.createQuery(
            "delete from ProcessLockAwait " +
            "where nodeId = :nodeId " +
            "and transactionId = :transactionId " +
            "and processId = :processId"
        )
        .setParameter("nodeId", nodeId)
        .setParameter("transactionId", transactionId)
        .setParameter("processId", processId)
        .executeUpdate();
    });
  }

  @Override
  public void deleteLocks(String nodeId, String transactionId) throws TransactionException {
    // Releases, in one statement, every process the given transaction holds on the given node.
    transactionWrapper.doInNewHibernateTransaction(session -> {
        session.createQuery(
            "delete from ProcessLock " +
            "where nodeId = :nodeId " +
            "and transactionId = :transactionId"
        )
        .setParameter("nodeId", nodeId)
        .setParameter("transactionId", transactionId)
        .executeUpdate();
    });
  }

  @Override
  public void deleteLock(String nodeId, String transactionId, String processId) throws TransactionException {
    transactionWrapper.doInNewHibernateTransaction(session -> {
        session.createQuery(
            "delete from ProcessLock " +
            "where nodeId = :nodeId " +
            "and transactionId = :transactionId " +
            "and processId = :processId"
        )
        .setParameter("nodeId", nodeId)
        .setParameter("transactionId", transactionId)
        .setParameter("processId", processId)
        .executeUpdate();
    });
  }

  @Override
  public List<ProcessLock> getProcessLocks(String nodeId, String transactionId) throws TransactionException {
    // The returned entities are detached once the wrapper closes the session.
    return transactionWrapper.doInNewHibernateTransaction(session -> {
        return session
            .createQuery(
                "from ProcessLock where nodeId = :nodeId and transactionId = :transactionId",
                ProcessLock.class
            )
            .setParameter("nodeId", nodeId)
            .setParameter("transactionId", transactionId)
            .list();
    });
  }

  @Override
  public void postponeProcessLocksDeadlines(String nodeId, Date currentDeadline, Date nextDeadLine) throws TransactionException {
    transactionWrapper.doInNewHibernateTransaction(session -> {
      // Selects only locks whose deadline is not yet past, taking row-level write locks on them
      // until commit. Already expired rows are left for deleteAbandonedProcessLocks. With a
      // deadline of 60 s and a call at 30 s, the row matches and its deadline becomes 90 s.
      var currentNodeProcessLocksToUpgrade = session
          .createQuery(
              "from ProcessLock where nodeId = :nodeId and deadline >= :deadline",
              ProcessLock.class
          )
          .setParameter("nodeId", nodeId)
          .setParameter("deadline", currentDeadline)
          .setLockMode(LockModeType.PESSIMISTIC_WRITE)
          .list();

      // The rows are managed by the open session, so changing the field is enough. Hibernate
      // writes the new deadline when the wrapper commits.
      for (ProcessLock processLock : currentNodeProcessLocksToUpgrade) {
        processLock.setDeadline(nextDeadLine);
      }
    });
  }

  @Override
  public void postponeProcessLockAwaitsDeadlines(String nodeId, Date currentDeadline, Date nextDeadLine) throws TransactionException {
    transactionWrapper.doInNewHibernateTransaction(session -> {
      // Works the same way as postponeProcessLocksDeadlines, but on await rows.
      var currentNodeProcessLocksToUpgrade = session
          .createQuery(
              "from ProcessLockAwait where nodeId = :nodeId and deadline >= :deadline",
              ProcessLockAwait.class
          )
          .setParameter("nodeId", nodeId)
          .setParameter("deadline", currentDeadline)
          .setLockMode(LockModeType.PESSIMISTIC_WRITE)
          .list();

      for (ProcessLockAwait processLockAwait : currentNodeProcessLocksToUpgrade) {
        processLockAwait.setDeadline(nextDeadLine);
      }
    });
  }

  @Override
  public int deleteAbandonedProcessLocks() throws TransactionException {
    return transactionWrapper.doInNewHibernateTransaction(session -> {
        // Deletes rows of every node, not just this one, whose deadline is earlier than this JVM's
        // current time. It returns the number of rows removed.
        return session.createQuery(
            "delete from ProcessLock where deadline < :deadline"
        )
        .setParameter("deadline", new Date())
        .executeUpdate();
    });
  }

  @Override
  public int deleteAbandonedProcessLockAwaits() throws TransactionException {
    // Same expiry rule as deleteAbandonedProcessLocks, applied to await rows. The count it returns
    // is what the timer task logs.
    return transactionWrapper.doInNewHibernateTransaction(session -> {
      return session.createQuery(
          "delete from ProcessLockAwait where deadline < :deadline"
      )
      .setParameter("deadline", new Date())
      .executeUpdate();
    });
  }

  @Override
  public List<ProcessLock> getAllProcessLocks() throws TransactionException {
    // Loads every lock of every node; the deadlock check builds its wait graph from it.
    return transactionWrapper.doInNewHibernateTransaction(session -> {
        return session.createQuery(
            "from ProcessLock",
            ProcessLock.class
        )
        .list();
    });
  }

  @Override
  public List<ProcessLockAwait> getAllProcessLockAwaits() throws TransactionException {
    // Loads every await of every node, the other half of the wait graph.
    return transactionWrapper.doInNewHibernateTransaction(session -> {
        return session.createQuery(
                "from ProcessLockAwait",
                ProcessLockAwait.class
            )
            .list();
    });
  }
}
