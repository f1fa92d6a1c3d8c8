/*
 * Immutable holder of the database settings, split into connection, pool, embedded and
 * thread-monitoring parts. Each part maps its own key namespace, and nested parts nest further,
 * e.g. threadsMonitoring.task.delay. Lombok generates getters, builders and with-methods that
 * return changed copies. Connection builds its JDBC URL from its own fields unless an explicit URL
 * is given. Pool and ThreadsMonitoring supply default instances.
 */
package com.valdador.pwfl.config.database;

import com.valdador.pwfl.config.mapper.ConfigurationProperties;
import com.valdador.pwfl.config.mapper.Encrypted;
import com.valdador.pwfl.database.DatabaseType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.With;

/**
 * Database settings of the system (config/db.properties in the home directory, or the PWFL_DB_*
 * environment variables). Each nested part reads the keys under its namespace, e.g.
 * connection.host or pool.size.
 */
@Value
@Builder
@With
@AllArgsConstructor
@ConfigurationProperties
public class DatabaseConfig {

    Connection connection;
    Pool pool;
    Embedded embedded;
    ThreadsMonitoring threadsMonitoring;

    /**
     * These accessors return the same fields as the Lombok getters getConnection and getPool.
     */
    public Connection connection() {
        return connection;
    }

    public Pool pool() {
        return pool;
    }

    @Value
    @Builder
    @With
    @AllArgsConstructor
    @ConfigurationProperties(namespace = "connection")
    public static class Connection {
        DatabaseType type;
        String host;
        Integer port;
        String name;
        String username;
        @Encrypted
        String password;
        /**
         * Extra driver options, appended to the MSSQL URL.
         */
        String options;
        /**
         * When set, used as it is instead of the URL built from type, host, port and name.
         */
        String connectionUrl;

        public String getConnectionUrl() {
            // A blank URL counts as unset, so the built URL is used.
            if (connectionUrl != null && !connectionUrl.isBlank()) {
                return connectionUrl;
            }
            // Without an explicit URL the type is required; a null type makes this line throw
            // NullPointerException.
            return type.connectionURLTemplate().build(this);
        }
    }

    @Value
    @Builder
    @With
    @AllArgsConstructor
    @ConfigurationProperties(namespace = "pool")
    public static class Pool {
        Integer size;
        Integer idle;
        Integer connectionTimeout;
        Integer leakDetectionThreshold;
        String connectionInitSql;

        public static Pool getDefaultPoolProperties() {
            // Builds a new instance with fixed values on each call; connectionInitSql is left
            // null.
            return Pool.builder()
                    .size(20)
                    .idle(5)
                    .connectionTimeout(30000)
                    .leakDetectionThreshold(0)
                    .build();
        }
    }

    @Value
    @Builder
    @With
    @AllArgsConstructor
    @ConfigurationProperties(namespace = "embedded")
    public static class Embedded {
        Boolean enabled;
    }

    @Value
    @Builder
    @With
    @AllArgsConstructor
    @ConfigurationProperties(namespace = "threadsMonitoring")
    public static class ThreadsMonitoring {
        Boolean enabled;
        Task task;
        Warnings warnings;

        public static ThreadsMonitoring getDefaultThreadsMonitoringProperties() {
            // Monitoring and its task start disabled; ThreadsMonitoringStarter reads delay and
            // period as milliseconds, so both are one minute here. All three warnings start
            // switched on.
            return ThreadsMonitoring.builder()
                    .enabled(false)
                    .task(Task.builder().enabled(false).delay(60000L).period(60000L).build())
                    .warnings(Warnings.builder()
                            .dangerousProcessLocks(true)
                            .redundantSharkTransactions(true)
                            .redundantHikariConnections(true)
                            .build())
                    .build();
        }

        @Value
        @Builder
        @With
        @AllArgsConstructor
        @ConfigurationProperties(namespace = "task")
        public static class Task {
            /**
             * These are Boolean objects that may be null; ThreadsMonitoringStarter uses
             * Boolean.TRUE.equals, so a null counts as disabled.
             */
            Boolean enabled;
            Long delay;
            Long period;
        }

        @Value
        @Builder
        @With
        @AllArgsConstructor
        @ConfigurationProperties(namespace = "warnings")
        public static class Warnings {
            Boolean dangerousProcessLocks;
            Boolean redundantSharkTransactions;
            Boolean redundantHikariConnections;
        }
    }
}
