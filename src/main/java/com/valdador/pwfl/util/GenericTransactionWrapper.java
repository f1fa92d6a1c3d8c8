package com.valdador.pwfl.util;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.TransactionException;

/**
 * Class used to execute any piece of code inside NEW transaction. Whichever of these two methods is
 * used, the result is that if any error occurs during the {@link HibernateRunnable}/{@link HibernateCallable} part of
 * the method, new transaction is rolled back and all changes made in it's context are aborted. It
 * does not influence the outer transaction (if for example the method has been called from inside
 * the other transation).
 */
@Slf4j
public class GenericTransactionWrapper {

  private final SessionFactory sessionFactory;

  public GenericTransactionWrapper(SessionFactory sessionFactory) {
    this.sessionFactory = sessionFactory;
  }

  /**
   * Executes piece of code, passed as a {@link HibernateRunnable} function inside new Hibernate transaction
   *
   * @param runnable code to be executed
   *
   * @see #doInNewHibernateTransaction(HibernateCallable)
   */
  public void doInNewHibernateTransaction(HibernateRunnable runnable) {
    // Delegates to the callable version so both variants share one path for commit, rollback and
    // close.
    doInNewHibernateTransaction(session -> {
      runnable.run(session);
      return null;
    });
  }

  /**
   * Executes piece of code, passed as a {@link HibernateCallable} function inside new Hibernate transaction
   *
   * @param callable code callable to be executed
   *
   * @see #doInNewHibernateTransaction(HibernateRunnable)
   */
  public <T> T doInNewHibernateTransaction(HibernateCallable<T> callable) {
    Session session;

    try {
      session = sessionFactory.openSession();
    } catch (Exception e) {
      throw new TransactionException("Could not open hibernate session", e);
    }

    Transaction transaction;

    try {
      transaction = session.beginTransaction();
    } catch (Exception e) {
      // If closing also fails, the close exception is thrown with the begin failure added as
      // suppressed, and the TransactionException below is never reached.
      tryCloseSessionWithSuppression(e, session);
      throw new TransactionException("Could not begin hibernate transaction", e);
    }

    T result;

    try {
      result = callable.call(session);
    } catch (Exception e) {
      // Rollback comes before close; a failed rollback is only logged so the original error is not
      // lost.
      tryRollbackTransactionSafely(transaction);
      tryCloseSessionWithSuppression(e, session);
      // Only Exception is caught; an Error from the callable leaves the transaction open and the
      // session unclosed.
      throw new TransactionException("Could not execute hibernate transaction action", e);
    }

    try {
      transaction.commit();
    } catch (Exception e) {
      // A failed commit is not rolled back explicitly; closing the session is relied on to abandon
      // it.
      tryCloseSessionWithSuppression(e, session);
      throw new TransactionException("Failed to commit hibernate transaction", e);
    }

    try {
      // The callable may have closed the session itself, so close is attempted only when it is
      // still open.
      if (session.isOpen()) {
        session.close();
      }
    } catch (Exception e) {
      throw new TransactionException("Could not close session", e);
    }

    return result;
  }

  private void tryRollbackTransactionSafely(Transaction transaction) {
    try {
      if (transaction != null && transaction.isActive()) {
        transaction.rollback();
      }
    } catch (Exception e) {
      log.error("Could not rollback transaction", e);
    }
  }

  private void tryCloseSessionWithSuppression(Exception e, Session session)
      throws TransactionException {
    try {
      if (session != null && session.isOpen()) {
        session.close();
      }
    } catch (Exception sessionClosingException) {
      TransactionException sessionClosingExceptionWrapper =
          new TransactionException("Could not close sessions", sessionClosingException);
      // The close failure becomes the primary exception and the original cause is kept as
      // suppressed.
      sessionClosingExceptionWrapper.addSuppressed(e);

      throw sessionClosingExceptionWrapper;
    }
  }

  @FunctionalInterface
  public interface HibernateRunnable {

    void run(Session session);
  }

  @FunctionalInterface
  public interface HibernateCallable<T> {

    T call(Session session);
  }
}
