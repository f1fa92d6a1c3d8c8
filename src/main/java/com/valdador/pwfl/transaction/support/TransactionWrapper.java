package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.Lombok;
import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs a piece of code in a Hibernate transaction, in a Shark transaction or on a JDBC connection.
 * <ul>
 *   <li>{@code doInHibernateTransaction} / {@code doInSharkTransaction} join the transaction already
 *   bound to the thread, or open one that is committed when the code returns and rolled back when it
 *   throws;</li>
 *   <li>{@code doInNewHibernateTransaction} always opens its own transaction (the outer one is
 *   suspended);</li>
 *   <li>{@code doInHibernateJdbcConnection} hands over the connection of the Hibernate session,
 *   {@code doInJdbcConnection} the connection of the main data source taking part in the current
 *   transaction (a new one if there is none);</li>
 *   <li>the {@code Sneaky} variants take code that throws checked exceptions and pass them on
 *   unchanged.</li>
 * </ul>
 * A value-returning lambda picks the {@code Callable} variant; a lambda whose body is a void call
 * needs a block body or a cast to the {@code Runnable} type.
 */
@Slf4j
@Component
public class TransactionWrapper {

    @Autowired
    private TransactionWrapperHelper transactionWrapperHelper;

    public static TransactionWrapper get() {
        return SpringContext.getBean(TransactionWrapper.class);
    }

    // ---- Hibernate

    public void doInHibernateTransaction(HibernateRunnable runnable) {
        doInHibernateTransaction(toCallable(runnable));
    }

    public <T> T doInHibernateTransaction(HibernateCallable<T> callable) {
        HibernateTransactionManager transactionManager = hibernateTransactionManager();
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        SessionFactory sessionFactory = transactionManager.getSessionFactory();
        return template.execute(status -> callable.call(sessionFactory.getCurrentSession()));
    }

    public void doInNewHibernateTransaction(HibernateRunnable runnable) {
        doInNewHibernateTransaction(toCallable(runnable));
    }

    public <T> T doInNewHibernateTransaction(HibernateCallable<T> callable) {
        return doInNewHibernateTransaction(callable, false);
    }

    public <T> T doInNewHibernateTransaction(HibernateCallable<T> callable, boolean readOnly) {
        HibernateTransactionManager transactionManager = hibernateTransactionManager();
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        template.setReadOnly(readOnly);
        SessionFactory sessionFactory = transactionManager.getSessionFactory();
        // The new transaction takes a second connection while the outer one keeps its own.
        return transactionWrapperHelper.allowDeliberateHikariConnectionAllocation(
                () -> template.execute(status -> callable.call(sessionFactory.getCurrentSession())));
    }

    public void doInSneakyHibernateTransaction(SneakyHibernateRunnable runnable) {
        doInSneakyHibernateTransaction(toCallable(runnable));
    }

    public <T> T doInSneakyHibernateTransaction(SneakyHibernateCallable<T> callable) {
        return doInHibernateTransaction((HibernateCallable<T>) session -> {
            try {
                return callable.call(session);
            } catch (Exception e) {
                throw Lombok.sneakyThrow(e);
            }
        });
    }

    // ---- JDBC

    public void doInHibernateJdbcConnection(JdbcRunnable runnable) {
        doInHibernateJdbcConnection(toCallable(runnable));
    }

    public <T> T doInHibernateJdbcConnection(JdbcCallable<T> callable) {
        return doInHibernateTransaction((HibernateCallable<T>) session -> session.doReturningWork(callable::call));
    }

    public <T> T doInSneakyHibernateJdbcConnection(SneakyJdbcCallable<T> callable) {
        return doInHibernateTransaction((HibernateCallable<T>) session -> session.doReturningWork(connection -> {
            try {
                return callable.call(connection);
            } catch (SQLException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw Lombok.sneakyThrow(e);
            }
        }));
    }

    public void doInJdbcConnection(JdbcRunnable runnable) {
        doInJdbcConnection(toCallable(runnable));
    }

    public <T> T doInJdbcConnection(JdbcCallable<T> callable) {
        DataSource dataSource = DataSourceFactory.getDataSource();
        Connection connection = DataSourceUtils.getConnection(dataSource);
        try {
            return callable.call(connection);
        } catch (SQLException e) {
            throw new UncategorizedSQLException("JDBC connection callback", null, e);
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    // ---- Shark

    public void doInSharkTransaction(SharkRunnable runnable) {
        doInSharkTransaction(toCallable(runnable), false);
    }

    public void doInSharkTransaction(SharkRunnable runnable, boolean readOnly) {
        doInSharkTransaction(toCallable(runnable), readOnly);
    }

    /**
     * Runs the code in a Shark transaction of its own, once more (up to {@code attempts} runs in
     * all) each time the transaction fails; the last failure is handed on.
     */
    public void doInSharkTransaction(SharkRunnable runnable, int attempts) {
        for (int attempt = 1; ; attempt++) {
            try {
                SharkTransactionManager transactionManager = TransactionManagerFactory.getSharkTransactionManager();
                TransactionTemplate template = new TransactionTemplate(transactionManager);
                template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                SharkCallable<Object> callable = toCallable(runnable);
                // The new transaction takes a second connection while an outer one keeps its own.
                transactionWrapperHelper.allowDeliberateHikariConnectionAllocation(
                        () -> template.execute(status -> callable.call(transactionManager.getSharkTransaction())));
                return;
            } catch (RuntimeException e) {
                if (attempt >= attempts) {
                    throw e;
                }
                log.warn("Shark transaction failed (attempt {} of {}), trying again", attempt, attempts, e);
            }
        }
    }

    public <T> T doInSharkTransaction(SharkCallable<T> callable) {
        return doInSharkTransaction(callable, false);
    }

    public <T> T doInSharkTransaction(SharkCallable<T> callable, boolean readOnly) {
        SharkTransactionManager transactionManager = TransactionManagerFactory.getSharkTransactionManager();
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        template.setReadOnly(readOnly);
        return template.execute(status -> callable.call(transactionManager.getSharkTransaction()));
    }

    public void doInSneakySharkTransaction(SneakySharkRunnable runnable) {
        doInSneakySharkTransaction(toCallable(runnable), false);
    }

    public <T> T doInSneakySharkTransaction(SneakySharkCallable<T> callable, boolean readOnly) {
        return doInSharkTransaction((SharkCallable<T>) transaction -> {
            try {
                return callable.call(transaction);
            } catch (Exception e) {
                throw Lombok.sneakyThrow(e);
            }
        }, readOnly);
    }

    private static HibernateTransactionManager hibernateTransactionManager() {
        PlatformTransactionManager transactionManager = TransactionManagerFactory.getHibernateTransactionManager();
        return (HibernateTransactionManager) transactionManager;
    }

    private static <T> HibernateCallable<T> toCallable(HibernateRunnable runnable) {
        return session -> {
            runnable.run(session);
            return null;
        };
    }

    private static <T> SneakyHibernateCallable<T> toCallable(SneakyHibernateRunnable runnable) {
        return session -> {
            runnable.run(session);
            return null;
        };
    }

    private static <T> JdbcCallable<T> toCallable(JdbcRunnable runnable) {
        return connection -> {
            runnable.run(connection);
            return null;
        };
    }

    private static <T> SharkCallable<T> toCallable(SharkRunnable runnable) {
        return transaction -> {
            runnable.run(transaction);
            return null;
        };
    }

    private static <T> SneakySharkCallable<T> toCallable(SneakySharkRunnable runnable) {
        return transaction -> {
            runnable.run(transaction);
            return null;
        };
    }

    // Each Callable extends its Runnable, so an implicitly typed lambda that returns a value goes
    // to the Callable variant of an overloaded method.

    @FunctionalInterface
    public interface HibernateRunnable {
        void run(Session session);
    }

    @FunctionalInterface
    public interface HibernateCallable<T> extends HibernateRunnable {
        T call(Session session);

        @Override
        default void run(Session session) {
            call(session);
        }
    }

    @FunctionalInterface
    public interface SneakyHibernateRunnable {
        void run(Session session) throws Exception;
    }

    @FunctionalInterface
    public interface SneakyHibernateCallable<T> extends SneakyHibernateRunnable {
        T call(Session session) throws Exception;

        @Override
        default void run(Session session) throws Exception {
            call(session);
        }
    }

    @FunctionalInterface
    public interface JdbcRunnable {
        void run(Connection connection) throws SQLException;
    }

    @FunctionalInterface
    public interface JdbcCallable<T> extends JdbcRunnable {
        T call(Connection connection) throws SQLException;

        @Override
        default void run(Connection connection) throws SQLException {
            call(connection);
        }
    }

    @FunctionalInterface
    public interface SneakyJdbcCallable<T> {
        T call(Connection connection) throws Exception;
    }

    @FunctionalInterface
    public interface SharkRunnable {
        void run(SharkTransaction transaction);
    }

    @FunctionalInterface
    public interface SharkCallable<T> extends SharkRunnable {
        T call(SharkTransaction transaction);

        @Override
        default void run(SharkTransaction transaction) {
            call(transaction);
        }
    }

    @FunctionalInterface
    public interface SneakySharkRunnable {
        void run(SharkTransaction transaction) throws Exception;
    }

    @FunctionalInterface
    public interface SneakySharkCallable<T> extends SneakySharkRunnable {
        T call(SharkTransaction transaction) throws Exception;

        @Override
        default void run(SharkTransaction transaction) throws Exception {
            call(transaction);
        }
    }
}
