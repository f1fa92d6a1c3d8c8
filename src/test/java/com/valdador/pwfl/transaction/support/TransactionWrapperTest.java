/*
 * Checks TransactionWrapper's Hibernate helpers against a local PostgreSQL database. Config
 * imports SpringContext, the wrapper and its helper, and defines a data source, a session factory
 * and a HibernateTransactionManager under the bean name from TransactionManagerFactory.
 * TransactionWrapper.get() is then called statically by every test and helper. The scratch table
 * engine_tw_test is created if missing and emptied before each test, and dropped before the
 * context closes. count reads the table through a plain JDBC connection that the wrapper hands
 * out.
 */
package com.valdador.pwfl.transaction.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.SpringContext;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

/**
 * TransactionWrapper over the Hibernate transaction manager of the context (PostgreSQL on
 * localhost, db pwfl): work is committed when the code returns, rolled back when it throws, joins
 * an outer transaction, and a new transaction commits on its own.
 */
class TransactionWrapperTest {

    private static AnnotationConfigApplicationContext context;

    @Configuration
    @Import({SpringContext.class, TransactionWrapper.class, TransactionWrapperHelperImpl.class})
    static class Config {

        @Bean
        DataSource dataSource() {
            // PGSimpleDataSource has no pool, so every getConnection call opens a new connection.
            PGSimpleDataSource dataSource = new PGSimpleDataSource();
            dataSource.setUrl("jdbc:postgresql://localhost:5432/pwfl");
            dataSource.setUser("pwfl");
            dataSource.setPassword("pwfl");
            return dataSource;
        }

        @Bean
        SessionFactory sessionFactory(DataSource dataSource) {
            // No mapping resources are added: the tests use only native SQL and JDBC, so the
            // factory needs just the dialect.
            LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
            Properties properties = new Properties();
            properties.put("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
            builder.addProperties(properties);
            return builder.buildSessionFactory();
        }

        // Registered under the name constant from TransactionManagerFactory rather than under the
        // method name, so a lookup by that name finds it.
        @Bean(name = TransactionManagerFactory.HIBERNATE_TRANSACTION_MANAGER)
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }
    }

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(Config.class);
    }

    @AfterAll
    static void stop() {
        // The drop runs while the context is still open, because it needs the wrapper and its
        // connection. The cast picks the JdbcRunnable overload for a lambda that returns nothing.
        TransactionWrapper.get().doInHibernateJdbcConnection((TransactionWrapper.JdbcRunnable) connection -> update(connection, "drop table if exists engine_tw_test"));
        context.close();
    }

    @BeforeEach
    void table() {
        // Creating the table only if it is missing and then deleting its rows gives each test an
        // empty table, even when an earlier run left rows behind.
        TransactionWrapper.get().doInHibernateJdbcConnection((TransactionWrapper.JdbcRunnable) connection -> {
            update(connection, "create table if not exists engine_tw_test (name varchar(50))");
            update(connection, "delete from engine_tw_test");
        });
    }

    @Test
    void commitsWhenTheCodeReturnsAndRollsBackWhenItThrows() {
        TransactionWrapper wrapper = TransactionWrapper.get();

        // The value the callback returns is passed back as the result of doInHibernateTransaction,
        // so "kept" comes out here.
        String inserted = wrapper.doInHibernateTransaction(session -> {
            session.createNativeQuery("insert into engine_tw_test values ('kept')").executeUpdate();
            return "kept";
        });
        assertEquals("kept", inserted);

        // The callback's exception comes out unchanged (same type and message), and the insert
        // made before it is rolled back.
        IllegalStateException failure = assertThrows(IllegalStateException.class, () -> wrapper.doInHibernateTransaction(session -> {
            session.createNativeQuery("insert into engine_tw_test values ('lost')").executeUpdate();
            throw new IllegalStateException("failed");
        }));
        assertEquals("failed", failure.getMessage());

        // Expected counts of 1 and 0: the returning transaction committed and the throwing one did
        // not.
        assertEquals(1, count("kept"));
        assertEquals(0, count("lost"));
    }

    @Test
    void newTransactionCommitsEvenWhenTheOuterOneRollsBack() {
        TransactionWrapper wrapper = TransactionWrapper.get();

        // The casts choose the HibernateRunnable form for callbacks without a result; the outer
        // one throws at the end to force a rollback.
        assertThrows(IllegalStateException.class, () -> wrapper.doInHibernateTransaction((TransactionWrapper.HibernateRunnable) outer -> {
            outer.createNativeQuery("insert into engine_tw_test values ('outer')").executeUpdate();
            // joins the outer transaction: rolled back with it
            wrapper.doInHibernateTransaction((TransactionWrapper.HibernateRunnable) joined ->
                    joined.createNativeQuery("insert into engine_tw_test values ('joined')").executeUpdate());
            // The new transaction commits as soon as its callback returns, before the outer one
            // fails.
            wrapper.doInNewHibernateTransaction((TransactionWrapper.HibernateRunnable) inner ->
                    inner.createNativeQuery("insert into engine_tw_test values ('inner')").executeUpdate());
            throw new IllegalStateException("outer fails");
        }));

        // The outer rollback takes its own row and the joined one with it (0 and 0), while the
        // separately committed 'inner' row stays (1).
        assertEquals(0, count("outer"));
        assertEquals(0, count("joined"));
        assertEquals(1, count("inner"));
    }

    /**
     * count(*) always yields exactly one row, so next() is called without checking its result. The
     * lambda returns the count, so this call uses the overload that returns a value.
     */
    private static int count(String name) {
        return TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("select count(*) from engine_tw_test where name = '" + name + "'")) {
                rs.next();
                return rs.getInt(1);
            }
        });
    }

    /**
     * The statement is closed after each update; the connection comes from the caller's wrapper
     * call and is left to it.
     */
    private static void update(java.sql.Connection connection, String sql) throws java.sql.SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }
}
