/*
 * Checks the document protection service and its DAOs against a real PostgreSQL database, without
 * starting the program. Config first runs the archive upgrade scripts on one connection, then
 * builds a Hibernate session factory from scanned packages and hbm.xml mappings, skipping a fixed
 * list of entity classes. The transaction manager wraps that factory, and the imported service and
 * DAO classes are the beans under test. Before each test, clear removes everything keyed on NAME
 * and a fresh class row is inserted; stop clears once more and closes the context.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.pwfl.persistence.support.hibernate.EntityCopiesTypeFilter;
import com.valdador.pwfl.util.QueryExecutorImpl;

import java.util.List;
import java.util.Properties;
import java.util.Set;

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
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Read conditions of document classes, on which the archive's search and the document class
 * protection screens rest (PostgreSQL on localhost, db pwfl, the archive's upgrade scripts; the
 * session factory maps every entity of the program as the program does): the logical connection
 * of a user's conditions is one row per class, user/group flag and name, changed in place; a user
 * and a group of the same name keep their own conditions.
 */
class DocumentProtectionServiceTest {

    /**
     * Used as the document class name and as both the user id and the group id of the conditions,
     * so one delete per table clears them.
     */
    private static final String NAME = "protection-test";

    private static AnnotationConfigApplicationContext context;
    private static DocumentProtectionService protections;
    private static JdbcTemplate jdbc;

    /**
     * EnableTransactionManagement lets any transactional annotations on the imported classes run
     * through the HibernateTransactionManager below.
     */
    @Configuration
    @EnableTransactionManagement
    @Import({DocumentProtectionServiceImpl.class, DocumentProtectionDaoImpl.class, DocProtConditionLogicConnDaoImpl.class,
            QueryExecutorImpl.class})
    static class Config {

        @Bean
        DataSource dataSource() {
            // A plain unpooled data source on the local pwfl database.
            PGSimpleDataSource dataSource = new PGSimpleDataSource();
            dataSource.setUrl("jdbc:postgresql://localhost:5432/pwfl");
            dataSource.setUser("pwfl");
            dataSource.setPassword("pwfl");
            return dataSource;
        }

        @Bean
        SessionFactory sessionFactory(DataSource dataSource) throws Exception {
            // The scripts run in this order on one connection, before the session factory is
            // built, so the tables exist first; try-with-resources closes the connection.
            try (java.sql.Connection connection = dataSource.getConnection()) {
                for (String script : List.of("0899_entities.sql", "0901_archive.sql", "0902_archive_storage_links.sql",
                        "0911_archive_patterns_templates.sql", "0912_archive_docclass_columns.sql")) {
                    ScriptUtils.executeSqlScript(connection, new ClassPathResource("upgrade/postgres/" + script));
                }
            }
            LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
            EntityCopiesTypeFilter filter = new EntityCopiesTypeFilter();
            // Entity classes listed here are left out of the package scan.
            filter.setExcludedClassNames(Set.of(
                    "com.valdador.pwfl.calendar.ExternalCalendarEntity",
                    "com.valdador.pwfl.calendar.ExternalCalendarTranslation",
                    "com.valdador.pwfl.calendar.ProcessCalendarCriteriaEntity",
                    "com.valdador.pwfl.calendar.ProcessCalendarEntity",
                    "com.valdador.pwfl.calendar.ProcessCalendarTranslation",
                    "com.valdador.pwfl.calendar.UserCalendarTranslation",
                    "com.valdador.pwfl.calendar.ViewCalendarEntity",
                    "com.valdador.pwfl.calendar.ViewCalendarTranslation",
                    "com.valdador.pwfl.calendar.event.UserCalendarEventParticipantEntity",
                    "com.valdador.pwfl.calendar.share.DefaultCalendarShareLinkEntity",
                    "com.valdador.pwfl.calendar.share.ExternalCalendarShareEntity",
                    "com.valdador.pwfl.calendar.share.ProcessCalendarShareEntity",
                    "com.valdador.pwfl.calendar.share.ViewCalendarShareEntity",
                    "com.valdador.pwfl.view.distinction.VariableDistinguishTable"));
            builder.setEntityTypeFilters(filter);
            // Annotated entities come from both package roots, and the hbm.xml files from every
            // classpath root, since classpath* searches them all.
            builder.scanPackages("com.valdador", "com.talrarex");
            for (Resource mapping : new PathMatchingResourcePatternResolver().getResources("classpath*:hibernate/*.hbm.xml")) {
                builder.addURL(mapping.getURL());
            }
            Properties properties = new Properties();
            properties.put("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
            // With FIX, Hibernate adjusts the sequence increment size to match the database's
            // sequence instead of failing.
            properties.put("hibernate.id.sequence.increment_size_mismatch_strategy", "FIX");
            builder.addProperties(properties);
            return builder.buildSessionFactory();
        }

        @Bean
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }
    }

    /**
     * Id of the class row inserted for the current test; it changes with each test.
     */
    private Long docClassId;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(Config.class);
        protections = context.getBean(DocumentProtectionService.class);
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    /** The test's class has no index table; left behind it would break the program's archive searches on this database. */
    @AfterAll
    static void stop() {
        // Rows are removed before the context that owns the DataSource is closed.
        clear();
        context.close();
    }

    private static void clear() {
        // Protection rows go before the class row they point at.
        jdbc.update("delete from pm_doc_protections where userid = ?", NAME);
        jdbc.update("delete from pm_docclass_protections where resourceid = ?", NAME);
        jdbc.update("delete from pm_docclasses where docclassname = ?", NAME);
    }

    @BeforeEach
    void documentClass() {
        clear();
        // Takes the id from the class sequence and returns it, so each test works on a new class.
        docClassId = jdbc.queryForObject(
                "insert into pm_docclasses (id, docclassname) values (nextval('pm_docclasses_id_seq'), ?) returning id",
                Long.class, NAME);
    }

    @Test
    void logicalConnectionIsOneRowChangedInPlacePerUserOrGroup() {
        // The same key is written twice, first with AND and then with OR; the second call must
        // update the row, not add one.
        protections.createDocumentClassProtection(DocumentClassProtection.builder()
                .pk(new DocumentClassProtectionPk(docClassId, false, NAME)).logicalConnection("AND").build());
        protections.createDocumentClassProtection(DocumentClassProtection.builder()
                .pk(new DocumentClassProtectionPk(docClassId, false, NAME)).logicalConnection("OR").build());

        assertEquals("OR", protections.getDocumentClassProtection(NAME, false, docClassId).getLogicalConnection());
        // The same name taken as a group has no condition.
        assertNull(protections.getDocumentClassProtection(NAME, true, docClassId));
        // Only one row exists for the name, proving the second create changed it in place.
        assertEquals(1, jdbc.queryForObject("select count(*) from pm_docclass_protections where resourceid = ?",
                Integer.class, NAME));
    }

    @Test
    void userAndGroupOfOneNameKeepTheirOwnConditions() {
        DocumentClass documentClass = new DocumentClass(docClassId);
        // The user's condition compares the uploader with the <USERNAME> placeholder; the group's
        // condition under the same name has type USERPROCESS and no condition text.
        protections.createDocumentProtection(DocumentProtection.builder().documentClass(documentClass).userId(NAME)
                .isGroup(false).conditionType("COMPAREVALUES").condition("idx.uploader = '<USERNAME>'").build());
        protections.createDocumentProtection(DocumentProtection.builder().documentClass(documentClass).userId(NAME)
                .isGroup(true).conditionType("USERPROCESS").build());

        // Asked as a user, only the user's own condition comes back, not the group's.
        List<DocumentProtection> userConditions = protections.getDocumentProtectionForUser(NAME, false, docClassId);
        assertEquals(1, userConditions.size());
        assertEquals("idx.uploader = '<USERNAME>'", userConditions.get(0).getCondition());
        assertEquals(1, protections.getDocumentProtectionForGroup(NAME, docClassId).size());

        // Deleting NAME as a user returns a count of 1 and removes only the user's condition.
        assertEquals(1, protections.deleteByResource(NAME, false));
        assertEquals(0, protections.getDocumentProtectionForUser(NAME, docClassId).size());
        // The group's condition is still listed for the class.
        assertEquals(1, protections.getDocumentProtection(docClassId).size());
    }
}
