/*
 * Runs the data file sync task end to end against a PostgreSQL database, through a Spring context
 * built from the real repository, mapper, service and task beans. Each test saves a configuration
 * through the service, writes a file into a temporary folder and runs the task on it, then reads
 * the target table back with plain JDBC. Configurations and the table are shared by all tests
 * through static state. The table is dropped before the first test and again after the last, and
 * every saved configuration id is kept so it can be deleted at the end.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapperHelperImpl;
import com.valdador.pwfl.util.SpringContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.hibernate.dialect.PostgreSQL10Dialect;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The data file synchronisation task over its stored configuration (PostgreSQL on localhost, db
 * pwfl): a CSV file creates the table and its rows, a later file updates the rows matched by the
 * criteria and removes those it no longer holds; an unsupported file type is refused.
 */
class DataFileSyncTaskTest {

    /**
     * Every configuration here targets this table, so the rows of all tests land in one table.
     * rows() reads the table whole, so a test that leaves rows the others would not expect must
     * delete them.
     */
    private static final String TABLE = "dfs_task_test";

    private static AnnotationConfigApplicationContext context;
    private static DataFileSyncTask task;
    private static DataFileSyncConfigurationService configurationService;
    private static final List<Long> added = new ArrayList<>();

    /**
     * JUnit gives each test a fresh folder and removes it afterwards, so the CSV files need no
     * cleanup and names such as data.csv may repeat between tests.
     */
    @TempDir
    Path dir;

    /**
     * The smallest context the task needs here: the imported beans plus a data source, a Hibernate
     * session factory and a transaction manager, with annotated transactions switched on.
     */
    @Configuration
    @EnableTransactionManagement
    @Import({SpringContext.class, TransactionWrapper.class, TransactionWrapperHelperImpl.class,
            HibernateDataFileSyncConfigurationRepository.class, DataFileSyncConfigurationPersistenceMapper.class,
            DataFileSyncConfigurationServiceImpl.class, DataFileSyncTask.class})
    static class Config {

        @Bean
        DataSource dataSource() {
            PGSimpleDataSource dataSource = new PGSimpleDataSource();
            dataSource.setUrl("jdbc:postgresql://localhost:5432/pwfl");
            dataSource.setUser("pwfl");
            dataSource.setPassword("pwfl");
            return dataSource;
        }

        @Bean
        SessionFactory sessionFactory(DataSource dataSource) {
            LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
            builder.addAnnotatedClass(DataFileSyncConfigurationEntity.class);
            Properties properties = new Properties();
            properties.put("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
            // Lets Hibernate create or alter the table of the configuration entity on start, so no
            // upgrade script has to run first.
            properties.put("hibernate.hbm2ddl.auto", "update");
            builder.addProperties(properties);
            return builder.buildSessionFactory();
        }

        // Registered under the name TransactionManagerFactory defines instead of the method name,
        // so lookups by that name find this manager.
        @Bean(name = TransactionManagerFactory.HIBERNATE_TRANSACTION_MANAGER)
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }
    }

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(Config.class);
        // Hands the context's data source and a PostgreSQL dialect to these static holders, which
        // Spring does not set. This happens before any test calls the task.
        DataSourceFactory.bindDataSource(context.getBean(DataSource.class));
        NativeSqlUtils.setDialect(new PostgreSQL10Dialect());
        task = context.getBean(DataFileSyncTask.class);
        configurationService = context.getBean(DataFileSyncConfigurationService.class);
        // Drops any table left by an earlier run, so the first CSV file really has to create it.
        dropTable();
    }

    @AfterAll
    static void stop() {
        // Deletes every saved configuration before dropping the table. The context is closed last,
        // because the deletes go through its service.
        added.forEach(configurationService::deleteConfiguration);
        dropTable();
        context.close();
    }

    @Test
    void csvFileCreatesTableThenUpdatesMatchedRowsAndRemovesTheRest() throws Exception {
        // Code is the only criterion, so rows are matched between runs by their code value alone.
        // Amount is declared INTEGER.
        DataFileSyncConfiguration configuration = add(DataFileSyncConfiguration.builder()
                .name("contractors")
                .tableName(TABLE)
                .columns(List.of(new ColumnDefinition("code", ColumnType.STRING), new ColumnDefinition("amount", ColumnType.INTEGER)))
                .criteria(List.of("code"))
                .build());

        // The file is semicolon separated with the header line first, matching the ";" that run()
        // passes. writeString encodes in UTF-8, the charset run() names.
        Path first = Files.writeString(dir.resolve("data.csv"), "code;amount\nA;1\nB;2\n");
        ScheduledTaskResult result = run(configuration.getId(), first);
        // The task's result text becomes the failure message, so a failed run shows why.
        assertTrue(result.isSuccess(), result.getResult());
        assertEquals(Map.of("A", "1", "B", "2"), rows());

        // Second run: A matches by code and takes 5, B is absent so its row goes, and C is new.
        // The table ends as A=5, C=7.
        Path second = Files.writeString(dir.resolve("data2.csv"), "code;amount\nA;5\nC;7\n");
        assertTrue(run(configuration.getId(), second).isSuccess());
        assertEquals(Map.of("A", "5", "C", "7"), rows());
    }

    @Test
    void anIntegerBeyondIntRangeIsStoredInTheBigintColumn() throws Exception {
        DataFileSyncConfiguration configuration = add(DataFileSyncConfiguration.builder()
                .name("large")
                .tableName(TABLE)
                .columns(List.of(new ColumnDefinition("code", ColumnType.STRING), new ColumnDefinition("amount", ColumnType.INTEGER)))
                .criteria(List.of("code"))
                .build());

        // 3000000000 exceeds the int maximum of 2147483647, so the INTEGER column must be stored
        // wider than int for the value to read back unchanged.
        ScheduledTaskResult result = run(configuration.getId(), Files.writeString(dir.resolve("large.csv"), "code;amount\nL;3000000000\n"));
        assertTrue(result.isSuccess(), result.getResult());
        assertEquals("3000000000", rows().get("L"));
        // the row leaves the table the other cases share
        TransactionWrapper.get().doInJdbcConnection((TransactionWrapper.JdbcRunnable) connection -> {
            try (Statement statement = connection.createStatement()) {
                // Rows carry their configuration's name in confname, so only this test's row is
                // deleted.
                statement.execute("delete from " + TABLE + " where confname = 'large'");
            }
        });
    }

    @Test
    void unsupportedFileTypeIsRefused() throws Exception {
        DataFileSyncConfiguration configuration = add(DataFileSyncConfiguration.builder()
                .name("other")
                .tableName(TABLE)
                .columns(List.of(new ColumnDefinition("code", ColumnType.STRING)))
                .criteria(List.of("code"))
                .build());
        // The expected message ends with json, the extension of this file.
        Path file = Files.writeString(dir.resolve("data.json"), "{}");

        ScheduledTaskResult result = run(configuration.getId(), file);

        assertFalse(result.isSuccess());
        assertEquals("Nie wspierany typ pliku: json", result.getResult());
    }

    /**
     * Saves through the service and records the id of the returned copy, which is the id the task
     * is later run with.
     */
    private static DataFileSyncConfiguration add(DataFileSyncConfiguration configuration) {
        DataFileSyncConfiguration saved = configurationService.addConfiguration(configuration);
        added.add(saved.getId());
        return saved;
    }

    private static ScheduledTaskResult run(Long configurationId, Path file) throws Exception {
        // Passes the file path, ';' as separator and UTF-8 as charset. The other arguments stay
        // the same for every test.
        return task.execute(configurationId, file.toString(), ";", true, "UTF-8", false, null, null, null);
    }

    private static Map<String, String> rows() {
        // Reads code and amount of every row as text, so numbers compare as strings. Equality with
        // Map.of ignores the LinkedHashMap's order.
        return TransactionWrapper.get().doInJdbcConnection(connection -> {
            Map<String, String> rows = new LinkedHashMap<>();
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("select code, amount from " + TABLE + " order by code")) {
                while (resultSet.next()) {
                    rows.put(resultSet.getString(1), resultSet.getString(2));
                }
            }
            return rows;
        });
    }

    private static void dropTable() {
        // The cast picks the JdbcRunnable form of doInJdbcConnection, which returns nothing. 'if
        // exists' lets this run whether or not the table is there, both at start and at the end.
        TransactionWrapper.get().doInJdbcConnection((TransactionWrapper.JdbcRunnable) connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.execute("drop table if exists " + TABLE);
                // the task makes the id sequence beside the table
                statement.execute("drop sequence if exists " + TABLE + "_id_seq");
            }
        });
    }
}
