/*
 * Follows the start from a home directory to the database schema. The test writes
 * db.properties.init under system/config of a temporary home and points the home system property
 * at it. Config.read then builds db.properties and the DatabaseConfig, and that config feeds
 * SharkDatabaseProperties and a bound data source. SystemUpgrader runs twice, and the second run
 * must not apply the first script again.
 */
package com.valdador.pwfl.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.shark.SharkDatabaseProperties;
import com.valdador.pwfl.util.GlobalParams;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;

/**
 * The first steps of the start (PlusWorkflowListener.setupHomeDir): the home directory named by
 * plusworkflow.home, its db.properties made from the defaults and db.properties.init, the Shark
 * database settings from it, and the schema upgrade on PostgreSQL (localhost, db pwfl).
 */
class StartConfigurationTest {

    @TempDir
    Path homeParent;

    @AfterEach
    void clear() {
        // The property is JVM-wide; clearing it keeps the temporary home from reaching other test
        // classes.
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
    }

    @Test
    void homeDirectoryConfigReachesTheDatabaseAndTheUpgradeCreatesTheSchemaOnce() throws Exception {
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        // Only connection values are given; the pool size of 20 checked below comes from the
        // defaults that Config merges in.
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl",
                "connection.username=pwfl", "connection.password=pwfl"));
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        MockServletContext servletContext = new MockServletContext();
        // The servlet context is stored globally before the configuration is read, matching the
        // start sequence.
        GlobalParams.setServletContext(servletContext);

        Config cfg = Config.read(HomeDirectory.resolve(servletContext).getHomeDirectory());

        // true because the home directory came from the system property.
        assertTrue(cfg.getHomeDirectory().isExplicitlySet());
        assertTrue(Files.exists(config.resolve("db.properties")));
        DatabaseConfig db = cfg.getDatabaseProperties().getDatabaseConfig();
        assertEquals("jdbc:postgresql://localhost:5432/pwfl", db.connection().getConnectionUrl());
        assertEquals(20, db.pool().getSize());

        Properties sharkConf = new Properties();
        SharkDatabaseProperties.init(sharkConf, db);
        // The Shark configuration gets the database name postgres for this PostgreSQL connection.
        assertEquals("postgres", sharkConf.getProperty("DatabaseManager.DB.sharkdb.dbName"));

        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(db.connection().getConnectionUrl());
        dataSource.setUser(db.connection().getUsername());
        dataSource.setPassword(db.connection().getPassword());
        // The upgrader gets its data source and its Shark settings through static setters, so both
        // are set before upgrade() is called.
        DataSourceFactory.bindDataSource(dataSource);
        SystemUpgrader.setSharkConf(sharkConf);

        new SystemUpgrader().upgrade();
        // Second run: the script recorded in pm_system_upgrades must still appear exactly once, so
        // applied scripts are skipped.
        new SystemUpgrader().upgrade();

        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        assertEquals(1, jdbc.queryForObject(
                "SELECT count(*) FROM pm_system_upgrades WHERE script = '0001_system_parameters.sql'", Integer.class));
        // The parameters table exists after the upgrade, since this query succeeds and finds no
        // row with key none.
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM pm_systemparameters WHERE parameterkey = 'none'", Integer.class));
    }
}
