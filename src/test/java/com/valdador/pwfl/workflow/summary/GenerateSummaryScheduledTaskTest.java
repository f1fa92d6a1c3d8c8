/*
 * Prepares a real environment against a PostgreSQL database described in a db.properties.init file
 * written into a temporary home. Setup reads the database config through Config and initialises
 * the Shark database properties from the bundled defaults. It binds one PGSimpleDataSource to both
 * data source factories, runs SystemUpgrader, and gives HibernateUtil a session factory mapping
 * only the advanced search variable table. The test inserts a processType search variable listing
 * two types for one view and starts a small Spring context that wires SummaryService. It then runs
 * the task inside an activated ScheduledTaskContext. The static setup runs once for the class;
 * only the home directory property is cleared afterwards.
 */
package com.valdador.pwfl.workflow.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskInstanceInfo;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.XpdlDataSourceFactory;
import com.valdador.pwfl.database.shark.SharkDatabaseProperties;
import com.valdador.pwfl.experimental.ExperimentalConfiguration;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapperHelperImpl;
import com.valdador.pwfl.upgrade.SystemUpgrader;
import com.valdador.pwfl.util.GlobalParams;
import com.valdador.pwfl.util.SpringContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.PostgreSQL82Dialect;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

/**
 * The summary task ends unsuccessfully, with the system's message, when its view does not restrict
 * the search to exactly one process type (the view's search variables are read through the
 * program's SummaryService and CoreTools HQL).
 */
class GenerateSummaryScheduledTaskTest {

    /**
     * Tags the one search-variable row the test inserts and deletes; the viewid column receives it
     * as a string.
     */
    private static final long VIEW_ID = 987654321012L;

    @TempDir
    static Path home;

    private static JdbcTemplate jdbc;

    @BeforeAll
    static void database() throws Exception {
        // The connection settings go into system/config/db.properties.init under the temporary
        // home, read back below through Config.
        Path config = Files.createDirectories(home.resolve("system/config"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        // Must be set before HomeDirectory.resolve is called; it is cleared in @AfterAll so later
        // test classes do not inherit this home.
        System.setProperty(HomeDirectory.HOME_DIRECTORY, home.toString());
        ExperimentalConfiguration.initialize();
        MockServletContext servletContext = new MockServletContext();
        // GlobalParams keeps the servlet context statically, and the same mock is passed to
        // HomeDirectory.resolve.
        GlobalParams.setServletContext(servletContext);
        DatabaseConfig db = Config.read(HomeDirectory.resolve(servletContext).getHomeDirectory()).getDatabaseProperties().getDatabaseConfig();
        Properties sharkConf = PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf");
        // The same default properties are handed to SystemUpgrader below, so the engine settings
        // and the upgrade agree.
        SharkDatabaseProperties.init(sharkConf, db);
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(db.connection().getConnectionUrl());
        dataSource.setUser(db.connection().getUsername());
        dataSource.setPassword(db.connection().getPassword());
        // One data source serves both factories and the JdbcTemplate, so setup, upgrade and test
        // all see the same rows.
        DataSourceFactory.bindDataSource(dataSource);
        XpdlDataSourceFactory.bindDataSource(dataSource);
        jdbc = new JdbcTemplate(dataSource);
        SystemUpgrader.setSharkConf(sharkConf);
        // The upgrade runs before Hibernate is set up; the test's insert relies on
        // pm_advancesearchvariables and its id sequence being present in this database.
        new SystemUpgrader().upgrade();

        LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
        builder.setProperty("hibernate.dialect", PostgreSQL82Dialect.class.getName());
        // Only this mapping is added, so the session factory knows the search-variable table and
        // no other entity.
        builder.addResource("hibernate/AdvanceSearchVariableTable.hbm.xml");
        // HibernateUtil keeps the factory, dialect and vendor statically; the sessionFactory bean
        // in SummaryContext returns this same factory.
        HibernateUtil.init(builder.buildSessionFactory(), new PostgreSQL82Dialect(), DatabaseVendor.PostgreSQL, builder);
    }

    @AfterAll
    static void clear() {
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
    }

    @Test
    void endsUnsuccessfullyWhenTheViewHasNotExactlyOneProcessType() throws Exception {
        // 'order;request' lists two process types, so the view does not have exactly one.
        jdbc.update("INSERT INTO pm_advancesearchvariables (id, viewid, name, value) "
                + "VALUES (nextval('pm_advancesearchvariables_id_seq'), ?, 'processType', 'order;request')", String.valueOf(VIEW_ID));
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SummaryContext.class)) {
            // Only SummaryService is supplied and every other constructor argument is null, so the
            // task must reach its failure without touching them.
            GenerateSummaryScheduledTask task = new GenerateSummaryScheduledTask(null, null, null, null, null, null, null,
                    context.getBean(SummaryService.class), null, null);
            ScheduledTaskInstanceInfo info = new ScheduledTaskInstanceInfo();
            info.setId(1L);
            CancelationHandler cancelationHandler = new CancelationHandler();
            Logger log = Logger.getLogger("generate-summary-test");
            // The context is activated statically and deactivated in finally, so no active task
            // context survives the test.
            ScheduledTaskContext taskContext = ScheduledTaskContext.activate(cancelationHandler, log, info, null);
            try {
                ScheduledTaskResult result = task.execute("FORM", null, VIEW_ID, "confirm", 1L, "pl", null, 0L, false,
                        cancelationHandler, new ProgressHolder(), log, taskContext);

                assertFalse(result.isSuccess());
                // The result text is compared exactly, character for character.
                assertEquals("Widok musi miec wybrany jeden typ procesu", result.getResult());
            } finally {
                ScheduledTaskContext.deactivate();
            }
        } finally {
            // The outer finally deletes the row even when the Spring context or the task fails, so
            // reruns start from the same table state.
            jdbc.update("DELETE FROM pm_advancesearchvariables WHERE viewid = ?", String.valueOf(VIEW_ID));
        }
    }

    /**
     * Imports SummaryService and the helper beans it relies on; the three methods below add the
     * message source, the session factory and a transaction manager.
     */
    @Configuration
    @Import({SpringContext.class, TransactionWrapper.class, TransactionWrapperHelperImpl.class, MessageHelperBean.class,
            SummaryService.class})
    static class SummaryContext {

        @Bean
        ResourceBundleMessageSource messageSource() {
            ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
            // Messages are read as UTF-8 from the com/talrarex/i18n/messages bundle.
            messageSource.setBasenames("com/talrarex/i18n/messages");
            messageSource.setDefaultEncoding("UTF-8");
            return messageSource;
        }

        @Bean
        SessionFactory sessionFactory() {
            // Spring and HibernateUtil share the one factory built in @BeforeAll.
            return HibernateUtil.getSessionFactory();
        }

        // Registered under the name in TransactionManagerFactory.HIBERNATE_TRANSACTION_MANAGER, so
        // a lookup by that name finds this manager.
        @Bean(name = TransactionManagerFactory.HIBERNATE_TRANSACTION_MANAGER)
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }
    }
}
