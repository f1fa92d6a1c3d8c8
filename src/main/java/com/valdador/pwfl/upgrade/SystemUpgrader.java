package com.valdador.pwfl.upgrade;

import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Brings the database schema up to date before the engine and the Spring context start: runs, in
 * name order, the SQL scripts upgrade/&lt;database&gt;/*.sql of the classpath that the table
 * pm_system_upgrades does not list yet, each in its own transaction, and records each one run.
 */
@Slf4j
public class SystemUpgrader {

    private static final String UPGRADES_TABLE = "pm_system_upgrades";

    /**
     * Shark configuration of this start; its DatabaseManager.DB.sharkdb.dbName names the database
     * type, and so the folder of the scripts.
     */
    private static Properties sharkConf;

    public static void setSharkConf(Properties sharkConf) {
        SystemUpgrader.sharkConf = sharkConf;
    }

    @SneakyThrows
    public void upgrade() {
        DataSource dataSource = DataSourceFactory.getDataSource();
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        jdbc.execute("CREATE TABLE IF NOT EXISTS " + UPGRADES_TABLE
                + " (script VARCHAR(255) PRIMARY KEY, applied TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        Set<String> applied = new HashSet<>(jdbc.queryForList("SELECT script FROM " + UPGRADES_TABLE, String.class));

        String database = sharkConf.getProperty("DatabaseManager.DB.sharkdb.dbName");
        List<Resource> scripts = Arrays.asList(new PathMatchingResourcePatternResolver()
                .getResources("classpath*:upgrade/" + database + "/*.sql"));
        scripts.sort(Comparator.comparing(Resource::getFilename));

        int run = 0;
        for (Resource script : scripts) {
            String name = script.getFilename();
            if (applied.contains(name)) {
                continue;
            }
            log.info("Upgrading database: {}", name);
            try (Connection connection = dataSource.getConnection()) {
                connection.setAutoCommit(false);
                try {
                    ScriptUtils.executeSqlScript(connection, script);
                    try (var insert = connection.prepareStatement("INSERT INTO " + UPGRADES_TABLE + " (script) VALUES (?)")) {
                        insert.setString(1, name);
                        insert.executeUpdate();
                    }
                    connection.commit();
                } catch (Exception e) {
                    connection.rollback();
                    throw new IllegalStateException("Database upgrade " + name + " failed", e);
                }
            }
            run++;
        }
        log.info("Database schema up to date ({} of {} upgrade scripts run now)", run, scripts.size());
    }
}
