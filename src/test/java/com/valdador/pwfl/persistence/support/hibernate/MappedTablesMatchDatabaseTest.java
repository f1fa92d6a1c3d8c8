/*
 * Checks the session factory's Hibernate mapping against a database built by the upgrade scripts.
 * The test writes connection settings into a temporary home, reads them through Config, creates a
 * schema named after the process, runs SystemUpgrader into it, and then builds the sessionFactory
 * bean from applicationContext.xml with an Integrator that captures the Metadata into a static
 * field. faults compares each physical mapped table and column with information_schema, and uses
 * pg_type and pg_cast to check whether the type the driver binds can be stored in the column; an
 * empty list passes. The schema is dropped in finally.
 */
package com.valdador.pwfl.persistence.support.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.shark.SharkDatabaseProperties;
import com.valdador.pwfl.upgrade.SystemUpgrader;
import com.valdador.pwfl.util.GlobalParams;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Table;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;

/**
 * The session factory's mapping, built by the bean "sessionFactory" of spring/applicationContext.xml as the program
 * builds it, against the database the upgrade scripts make from nothing (PostgreSQL on localhost, db pwfl, in a schema
 * of its own that is dropped afterwards, so that no table another test made can stand in): every mapped table and
 * column is there, and each column takes what the mapping writes into it (PostgreSQL's assignment rules: the same
 * type, an assignment or implicit cast, or a string column).
 */
class MappedTablesMatchDatabaseTest {

    /** The type the driver sends for each JDBC type the mappings use; other (custom) bindings are not checked. */
    private static final Map<Integer, String> BOUND = Map.ofEntries(Map.entry(Types.VARCHAR, "varchar"),
            Map.entry(Types.LONGVARCHAR, "varchar"), Map.entry(Types.CHAR, "varchar"), Map.entry(Types.BIGINT, "int8"),
            Map.entry(Types.INTEGER, "int4"), Map.entry(Types.SMALLINT, "int2"), Map.entry(Types.TINYINT, "int2"),
            Map.entry(Types.BOOLEAN, "bool"), Map.entry(Types.BIT, "bool"), Map.entry(Types.NUMERIC, "numeric"),
            Map.entry(Types.DOUBLE, "float8"), Map.entry(Types.DATE, "date"), Map.entry(Types.TIMESTAMP, "timestamp"),
            Map.entry(Types.VARBINARY, "bytea"), Map.entry(Types.CLOB, "oid"), Map.entry(Types.BLOB, "oid"));

    /**
     * The process id keeps test JVMs that run at the same time on one database in separate
     * schemas; for example, pid 4711 gives mapping_check_4711.
     */
    private static final String SCHEMA = "mapping_check_" + ProcessHandle.current().pid();

    /**
     * Static so that MetadataCapture, which Hibernate calls during the session factory build, can
     * hand the mapping to faults.
     */
    private static Metadata metadata;

    @TempDir
    Path home;

    @Test
    void everyMappedColumnIsInTheUpgradedDatabaseAndTakesItsMappedType() throws Exception {
        Path config = Files.createDirectories(home.resolve("system/config"));
        // The connection to localhost, database pwfl, is given to Config.read through this file in
        // system/config of the temporary home.
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        System.setProperty(HomeDirectory.HOME_DIRECTORY, home.toString());
        MockServletContext servletContext = new MockServletContext();
        // GlobalParams gets the same servlet context that HomeDirectory.resolve is given.
        GlobalParams.setServletContext(servletContext);
        DatabaseConfig db;
        try {
            db = Config.read(HomeDirectory.resolve(servletContext).getHomeDirectory()).getDatabaseProperties().getDatabaseConfig();
        } finally {
            System.clearProperty(HomeDirectory.HOME_DIRECTORY);
        }
        Properties sharkConf = PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf");
        // SharkDatabaseProperties is set up from the default PlusWorkflow.conf and the database
        // config before the upgrader runs.
        SharkDatabaseProperties.init(sharkConf, db);
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(db.connection().getConnectionUrl());
        dataSource.setUser(db.connection().getUsername());
        dataSource.setPassword(db.connection().getPassword());
        // The current schema makes the upgrade scripts create their tables in the new schema, and
        // makes current_schema() in faults return it.
        dataSource.setCurrentSchema(SCHEMA);
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // The schema is created before the try block, so if creating it fails there is nothing to
        // drop.
        jdbc.execute("CREATE SCHEMA " + SCHEMA);
        try {
            DataSourceFactory.bindDataSource(dataSource);
            SystemUpgrader.setSharkConf(sharkConf);
            new SystemUpgrader().upgrade();

            DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
            new XmlBeanDefinitionReader(beans).loadBeanDefinitions("classpath:spring/applicationContext.xml");
            // The metadataSources property is added to the bean definition before the bean is
            // created, so its bootstrap registry carries MetadataCapture and integrate stores the
            // built mapping.
            beans.getBeanDefinition("sessionFactory").getPropertyValues().add("metadataSources",
                    new MetadataSources(new BootstrapServiceRegistryBuilder().applyIntegrator(new MetadataCapture()).build()));
            // Creating the bean builds the session factory and fills metadata; destroySingletons
            // then closes it, because only the captured mapping is needed.
            beans.getBean("sessionFactory");
            beans.destroySingletons();

            // When the check fails, the message lists every fault in sorted order.
            assertEquals(List.of(), faults(jdbc));
        } finally {
            jdbc.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
        }
    }

    private static List<String> faults(JdbcTemplate jdbc) {
        // The TreeSet sorts the faults and drops duplicates.
        Set<String> faults = new TreeSet<>();
        for (Table table : metadata.collectTableMappings()) {
            // Tables that are not physical, such as ones mapped from a subselect, have nothing in
            // the database to compare against.
            if (!table.isPhysicalTable()) {
                continue;
            }
            Map<String, String> columns = new HashMap<>();
            // The table name is lower-cased because PostgreSQL folds unquoted identifiers to lower
            // case, and information_schema stores the folded name.
            jdbc.query("SELECT column_name, udt_name FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = ?",
                    rs -> {
                        columns.put(rs.getString(1), rs.getString(2));
                    }, table.getName().toLowerCase());
            // A table with no columns in the schema is missing altogether; it is reported once by
            // name and its columns are skipped.
            if (columns.isEmpty()) {
                faults.add(table.getName());
                continue;
            }
            for (Iterator<Column> it = table.getColumnIterator(); it.hasNext();) {
                Column column = it.next();
                String type = columns.get(column.getName().toLowerCase());
                // The column's JDBC type code is looked up in BOUND; a code that is not listed
                // gives null, and then only the column's presence is checked.
                String bound = BOUND.get(column.getSqlTypeCode(metadata));
                if (type == null) {
                    faults.add(table.getName() + "." + column.getName());
                } else if (bound != null && !jdbc.queryForObject("SELECT s.oid = t.oid OR t.typcategory = 'S' OR EXISTS (SELECT 1 FROM pg_cast "
                        + "WHERE castsource = s.oid AND casttarget = t.oid AND castcontext IN ('a', 'i')) "
                        + "FROM pg_type s, pg_type t WHERE s.typname = ? AND t.typname = ?", Boolean.class, bound, type)) {
                    faults.add(table.getName() + "." + column.getName() + " (" + bound + " into " + type + ")");
                }
            }
        }
        // Copied to a List so that assertEquals compares it with List.of() as a list.
        return List.copyOf(faults);
    }

    /** Keeps the mapping the session factory was built from. */
    public static class MetadataCapture implements Integrator {

        @Override
        public void integrate(Metadata built, SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
            // Called when the session factory is built; if several factories were built, the last
            // one's mapping would be kept.
            metadata = built;
        }

        @Override
        public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
        }
    }
}
