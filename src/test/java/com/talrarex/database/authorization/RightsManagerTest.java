/*
 * Exercises RightsManager's static methods on a Hibernate session factory built only for the Right
 * entity, in a schema of its own that the class creates before all tests and drops after them.
 * With hbm2ddl create-drop, the factory creates the table when it is built and drops it when it is
 * closed. Each test gets a fresh session and transaction, which are rolled back afterwards, so
 * rows from one test never reach the next. Flushes inside the tests push pending inserts and
 * deletes to the database before the queries that read them back.
 */
package com.talrarex.database.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

/**
 * The right tree (pm_rights) through RightsManager and the Right entity, on PostgreSQL (db pwfl,
 * own schema): levels are stored lower-cased and a level's hierarchy holds its sub-levels only.
 */
class RightsManagerTest {

    /**
     * A separate schema, so that create-drop makes and removes tables here and not among the
     * program's own.
     */
    private static final String SCHEMA = "tcore_rights_test";

    private static PGSimpleDataSource dataSource;
    private static SessionFactory sessionFactory;

    private Session session;
    private Transaction transaction;

    @BeforeAll
    static void start() throws Exception {
        dataSource = new PGSimpleDataSource();
        dataSource.setUrl("jdbc:postgresql://localhost:5432/pwfl");
        dataSource.setUser("pwfl");
        dataSource.setPassword("pwfl");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Created before the factory is built, because the factory's table creation goes into
            // this schema.
            statement.execute("create schema if not exists " + SCHEMA);
        }
        LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
        builder.addAnnotatedClass(Right.class);
        Properties properties = new Properties();
        properties.put("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
        // Unqualified tables of Right are placed in SCHEMA.
        properties.put("hibernate.default_schema", SCHEMA);
        properties.put("hibernate.hbm2ddl.auto", "create-drop");
        builder.addProperties(properties);
        sessionFactory = builder.buildSessionFactory();
    }

    @AfterAll
    static void stop() throws Exception {
        // The factory is closed first so that create-drop removes its table; cascade then drops
        // the schema with anything left in it.
        sessionFactory.close();
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("drop schema if exists " + SCHEMA + " cascade");
        }
    }

    @BeforeEach
    void open() {
        session = sessionFactory.openSession();
        // The whole test runs inside this single transaction.
        transaction = session.beginTransaction();
    }

    @AfterEach
    void close() {
        // Rolled back instead of committed, so nothing a test inserts or deletes survives it,
        // whatever order the tests run in.
        transaction.rollback();
        session.close();
    }

    @Test
    void levelIsStoredLowerCasedAndFoundInAnyCase() {
        // The level is given in mixed case, and the returned id is compared with what a lookup
        // finds.
        Long id = RightsManager.addRight(session, "jan", false, "System.Admin.DocClasses", (byte) 1);
        // Sends the pending insert to the database before it is read back.
        session.flush();

        // A different mixing of case still matches the stored "system.admin.docclasses", so levels
        // are compared lower-cased.
        Right right = RightsManager.getRight(session, "jan", false, "SYSTEM.admin.docclasses");
        assertNotNull(right);
        assertEquals(id, right.getId());
        assertEquals("system.admin.docclasses", right.getLevel());
        // the same level of a group with that id is another right
        assertNull(RightsManager.getRight(session, "jan", true, "system.admin.docclasses"));
    }

    @Test
    void hierarchyHoldsTheLevelAndItsSubLevelsOnly() {
        RightsManager.addRight(session, "jan", false, "system.admin", (byte) 1);
        RightsManager.addRight(session, "jan", false, "system.admin.docclasses", (byte) 1);
        RightsManager.addRight(session, "jan", false, "system.admin.docclasses.1", (byte) 0);
        // Shares the text "system.admin" but not the dot after it; the expected set leaves it out,
        // so a sub-level must continue after a dot.
        RightsManager.addRight(session, "jan", false, "system.administration", (byte) 1);
        // A sub-level of another user, which must not appear in the first user's hierarchy.
        RightsManager.addRight(session, "ewa", false, "system.admin.users", (byte) 1);
        session.flush();

        // The level itself plus both deeper ones: three entries.
        assertEquals(Set.of("system.admin", "system.admin.docclasses", "system.admin.docclasses.1"),
                levels(RightsManager.getRightHierarchy(session, "jan", false, "system.admin")));
        // The extra pattern "system.admin.docclasses.%" drops "system.admin.docclasses.1" while
        // its parent stays, so matching levels are left out of the result.
        assertEquals(Set.of("system.admin", "system.admin.docclasses"),
                levels(RightsManager.getRightHierarchy(session, "jan", false, "system.admin", "system.admin.docclasses.%")));
    }

    @Test
    void deletingAMissingRightChangesNothing() {
        RightsManager.addRight(session, "admins", true, "system.admin", (byte) 1);
        session.flush();

        // Same name and level but flagged as a user rather than the group it was added as: nothing
        // matches and no exception is thrown.
        RightsManager.deleteRight(session, "admins", false, "system.admin");
        // A level that was never added: also no effect.
        RightsManager.deleteRight(session, "admins", true, "system.reports");
        session.flush();

        // Found by name alone, although it is a group's right.
        assertEquals(Set.of("system.admin"), levels(RightsManager.getAllRightForUser(session, "admins")));
        // The upper-case level with the right flag does delete it, so deletion also compares
        // lower-cased.
        RightsManager.deleteRight(session, "admins", true, "SYSTEM.ADMIN");
        session.flush();
        assertEquals(Set.of(), levels(RightsManager.getAllRightForUser(session, "admins")));
    }

    /**
     * Compared as sets, so the order and duplicates of the returned list do not matter.
     */
    private static Set<String> levels(List<Right> rights) {
        return rights.stream().map(Right::getLevel).collect(Collectors.toSet());
    }
}
