/*
 * Runs a unit of work against the lock database in its own Hibernate session and transaction. It
 * opens, begins, runs, commits and closes in a fixed order, and turns every failure into a
 * TransactionException. Session close problems on the error paths are reported with the first
 * error attached as suppressed. The session factory is built once per wrapper from per-database
 * configuration files and the lock master's data source.
 */
package com.talrarex.enhydra.shark.distributed;

import com.valdador.pwfl.database.LockMasterDataSourceFactory;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateConfigBundle;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

@Slf4j
class DistributedLockMasterTransactionWrapper {

  /**
   * Built once in the constructor and reused for every call, each call opening its own session
   * from it.
   */
  private final SessionFactory sessionFactory;

  /**
   * Registers one Hibernate configuration file per supported database. Which of them is used is
   * decided by the engine's database manager.
   */
  public DistributedLockMasterTransactionWrapper() throws RootException {
    this.sessionFactory = SharkEngineManager.getInstance()
        .getHibernateDatabaseManager()
        .buildSessionFactory(
            HibernateConfigBundle.builder()
                .postgresConfigPath("shark/processlocking/psql/hibernate.cfg.xml")
                .mssqlConfigPath("shark/processlocking/mssql/hibernate.cfg.xml")
                .oracleConfigPath("shark/processlocking/oracle/hibernate.cfg.xml")
                .h2ConfigPath("shark/processlocking/h2/hibernate.cfg.xml")
                .build(),
            LockMasterDataSourceFactory.getDataSource()
        );
  }

  /**
   * Adapts a no-result action to the callable form by returning null, so both overloads share one
   * transaction path.
   */
  public void doInNewHibernateTransaction(HibernateRunnable runnable) throws TransactionException {
    doInNewHibernateTransaction(
        session -> {
          runnable.run(session);
          return null;
        }
    );
  }

  /**
   * Every step has its own try, so the message of the TransactionException tells which step
   * failed: open, begin, action, commit or close. A session that did open is closed on every exit
   * path.
   */
  public <T> T doInNewHibernateTransaction(HibernateCallable<T> callable) throws TransactionException {
    Session session;
    try {
      session = sessionFactory.openSession();
    } catch (Exception openSessionException) {
      throw new TransactionException("Could not open hibernate session", openSessionException);
    }

    Transaction transaction;
    try {
      transaction = session.beginTransaction();
    } catch (Exception beginTransactionException) {
      // If closing also fails, that method throws its own exception and the throw below is not
      // reached.
      tryCloseSessionWithSuppression(beginTransactionException, session);
      throw new TransactionException("Could not begin hibernate transaction", beginTransactionException);
    }

    T result;
    try {
      result = callable.call(session);
    } catch (Exception useCaseException) {
      // Rollback comes before close because it needs the session still open. A rollback error is
      // only logged, so the action's exception is what the caller receives.
      tryRollbackTransactionSafely(transaction);
      tryCloseSessionWithSuppression(useCaseException, session);
      throw new TransactionException("Could not execute hibernate transaction action", useCaseException);
    }

    try {
      // For the DAO's update loops, modified managed entities are flushed to the database during
      // this commit.
      transaction.commit();
    } catch (Exception commitException) {
      tryCloseSessionWithSuppression(commitException, session);
      throw new TransactionException("Failed to commit hibernate transaction", commitException);
    }

    try {
      // Reached only after a successful commit, so a failure here reports the close even though
      // the work is already committed.
      if (session.isOpen()) {
        session.close();
      }
    } catch (Exception closeSessionException) {
      throw new TransactionException("Could not close session", closeSessionException);
    }

    return result;
  }

  /**
   * Skips rollback when the transaction is no longer active, and logs instead of throwing so the
   * caller's original exception is kept.
   */
  private void tryRollbackTransactionSafely(Transaction transaction) {
    try {
      if (transaction != null && transaction.isActive()) {
        transaction.rollback();
      }
    } catch (Exception rollbackException) {
      log.error("Could not rollback transaction", rollbackException);
    }
  }

  /**
   * Returns normally when the session closes. The caller then throws its own exception. When
   * closing fails, it throws instead, with the caller's exception attached as suppressed.
   */
  private void tryCloseSessionWithSuppression(Exception e, Session session) throws TransactionException {
    try {
      if (session != null && session.isOpen()) {
        session.close();
      }
    } catch (Exception sessionClosingException) {
      TransactionException suppressingException = new TransactionException("Could not close sessions", sessionClosingException);
      suppressingException.addSuppressed(e);
      throw suppressingException;
    }
  }

  /**
   * call declares no checked exceptions, so lambdas can throw only unchecked ones, which the
   * wrapper catches as Exception.
   */
  @FunctionalInterface
  public interface HibernateCallable<T> {
    T call(Session session);
  }

  @FunctionalInterface
  public interface HibernateRunnable {
    void run(Session session);
  }
}
