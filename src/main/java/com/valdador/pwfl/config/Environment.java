/*
 * Reads the node id from the process environment and turns a Config into JVM system properties
 * before the rest of startup runs. setupEnvironment points user.home, user.dir and
 * plusworkflow.home at the home directory. It also sets the temp and log directories and loads the
 * experimental settings. Finally it logs the database connection without its password and
 * publishes the driver class name.
 */
package com.valdador.pwfl.config;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.experimental.ExperimentalConfiguration;

import java.nio.file.Path;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Environment {

    private static final String NODE_ID_ENVIRONMENTAL_VARIABLE_NAME = "PWFL_NODE_ID";

    /**
     * Throws IllegalStateException when PWFL_NODE_ID is unset; findNodeId returns an empty
     * Optional in that case.
     */
    public static String getNodeId() {
        return findNodeId()
                .orElseThrow(() -> new IllegalStateException(String.format("Environment variable [%s] is not present", NODE_ID_ENVIRONMENTAL_VARIABLE_NAME)));
    }

    public static Optional<String> findNodeId() {
        return Optional.ofNullable(System.getenv(NODE_ID_ENVIRONMENTAL_VARIABLE_NAME));
    }

    @SneakyThrows
    public static void setupEnvironment(Config config) {
        HomeDirectory home = config.getHomeDirectory();
        setEnvProperty("user.home", home.getLocation());
        log.info("Home directory: " + home.getLocation());
        setEnvProperty("user.dir", home.getLocation());
        // Creates a temp folder beside the home directory, not inside it.
        setEnvProperty("java.io.tmpdir", home.createInParentDirectory("temp"));
        setEnvProperty("log.directory", config.getLogsDirectory());
        log.info("Log directory: " + config.getLogsDirectory());
        setEnvProperty("plusworkflow.home", home.getLocation());
        // Reads config/experimental.properties of the home directory set above.
        ExperimentalConfiguration.initialize();

        // Tells JBoss logging to route its output through slf4j.
        System.setProperty("org.jboss.logging.provider", "slf4j");

        logDatabaseConnection(config);

        DatabaseType dbType = getDbType(config);
        // Skips the property when the connection has no type or the type has no driver class name.
        if (dbType != null && dbType.driverClassName() != null) {
            System.setProperty("connection.db.type", dbType.driverClassName());
        }

    }

    private static void logDatabaseConnection(Config config) {
        String connection = config.getDatabaseProperties().getDatabaseConfig().getConnection().toString();
        // strip the password from the logged connection details
        log.info(connection.replaceAll("password=[^,]*,? ?", ""));
    }

    private static DatabaseType getDbType(Config config) {
        DatabaseConfig db = config.getDatabaseProperties().getDatabaseConfig();
        return db.getConnection().getType();
    }

    /**
     * Writes JVM system properties, not OS environment variables, despite the method name.
     */
    private static void setEnvProperty(String property, Path path) {
        System.setProperty(property, path.toString());
    }

    /**
     * Returns null when the system property is unset.
     */
    public static String get(String property) {
        return System.getProperty(property);
    }
}
