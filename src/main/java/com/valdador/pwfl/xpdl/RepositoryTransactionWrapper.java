package com.valdador.pwfl.xpdl;

import com.valdador.pwfl.xpdl.util.XmlInterfaceException;

import java.sql.Connection;

import lombok.SneakyThrows;

import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.repositorypersistence.HibernateRepositoryTransaction;
import org.hibernate.Session;

/**
 * A wrapper class for executing Hibernate operations within a {@link RepositoryTransaction}.
 * <p>
 * This class provides methods that:
 * <ul>
 *   <li>Execute JDBC operations using the connection provided by {@link org.hibernate.Session#doReturningWork(org.hibernate.jdbc.ReturningWork)}</li>
 *   <li>Manage {@link RepositoryTransaction} lifecycle, ensuring proper commit and rollback handling</li>
 *   <li>Reuse an existing transaction when available, or start a new one if necessary</li>
 * </ul>
 */
@SuppressWarnings({"unused"})
public class RepositoryTransactionWrapper {

    public void doInHibernateJdbcConnection(JdbcRunnable runnable) {
        doInHibernateJdbcConnection((connection) -> {
            runnable.run(connection);
            return null;
        });
    }

    // The JDBC connection belongs to the Hibernate session of the current or new repository
    // transaction; the callback must not close it.
    public <T> T doInHibernateJdbcConnection(JdbcCallable<T> callable) {
        return doInHibernateTransaction((tx) -> {
            HibernateRepositoryTransaction hibernateTx = (HibernateRepositoryTransaction) tx;
            Session session = hibernateTx.getSession();
            return session.doReturningWork((connection) -> {
                try {
                    return callable.call(connection);
                } catch (Exception e) {
                    // Convert a checked exceptions to a runtime ones (Exception -> RuntimeException), as the doReturningWork
                    // method does not allow throwing checked exceptions.
                    throw new XmlInterfaceException("Failed to execute xpdl connection block", e);
                }
            });
        });
    }

    @SneakyThrows
    public void doInHibernateTransaction(RepositoryRunnable runnable) {
        doInHibernateTransaction((tx) -> {
            runnable.run(tx);
            return null;
        });
    }

    /**
     * Executes a block of Hibernate code within an existing active {@link RepositoryTransaction}.
     * If no active transaction exists in the current thread-local context, a new transaction
     * is created via {@link #doInNewHibernateTransaction(RepositoryCallable)}, which is
     * managed and closed internally.
     * <p>
     * This method guarantees that all Hibernate operations inside the callable
     * participate in a single transaction context.
     * </p>
     *
     * @param callable The callable containing the Hibernate logic to execute.
     * @param <T>      The return type of the callable.
     * @return The result of the callable execution.
     */
    @SneakyThrows
    public <T> T doInHibernateTransaction(RepositoryCallable<T> callable) {
        // Joins the thread's active transaction; commit and rollback are then left to its owner.
        if (HibernateRepositoryTransaction.LOCAL.isActive()) {
            RepositoryTransaction tx = (RepositoryTransaction) HibernateRepositoryTransaction.LOCAL.current();
            return callable.call(tx);
        } else {
            return doInNewHibernateTransaction(callable);
        }
    }

    @SneakyThrows
    public void doInNewHibernateTransaction(RepositoryRunnable runnable) {
        doInNewHibernateTransaction((tx) -> {
            runnable.run(tx);
            return null;
        });
    }

    /**
     * Executes a block of Hibernate code in a new {@link RepositoryTransaction}.
     * Automatically commits on success, rolls back on exception, and releases the transaction.
     *
     * @param callable The callable containing the Hibernate logic to execute.
     * @param <T>      The return type of the callable.
     * @return The result of the callable execution.
     */
    @SuppressWarnings("ThrowFromFinallyBlock")
    @SneakyThrows
    public <T> T doInNewHibernateTransaction(RepositoryCallable<T> callable) {
        // Stays null if creation throws, so rollback and release may receive null.
        RepositoryTransaction t = null;
        try {
            t = SharkUtilities.createRepositoryTransaction();
            T result = callable.call(t);
            SharkUtilities.commitRepositoryTransaction(t);
            return result;
        } catch (XmlInterfaceException e) {
            BaseException baseException = new BaseException(e);
            SharkUtilities.rollbackRepositoryTransaction(t, baseException);
            throw baseException;
        } catch (RootException e) {
            SharkUtilities.rollbackRepositoryTransaction(t, e);
            throw (e instanceof BaseException) ? (BaseException) e : new BaseException(e);
        } catch (Exception e) {
            SharkUtilities.rollbackRepositoryTransaction(t, new BaseException(e));
            throw e;
        } finally {
            // Runs on every path, including success after commit.
            SharkUtilities.releaseRepositoryTransaction(t);
        }
    }

    @FunctionalInterface
    public interface JdbcRunnable {
        void run(Connection connection) throws Exception;
    }

    @FunctionalInterface
    public interface JdbcCallable<T> {
        T call(Connection connection) throws Exception;
    }

    @FunctionalInterface
    public interface RepositoryRunnable {
        void run(RepositoryTransaction transaction) throws Exception;
    }

    @FunctionalInterface
    public interface RepositoryCallable<T> {
        T call(RepositoryTransaction transaction) throws Exception;
    }

}
