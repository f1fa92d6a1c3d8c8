/*
 * Builds the HikariCP pools the application uses from one shared DatabaseConfig. Each public
 * factory method names its pool and may fix its size; createConfigWithConnection then combines
 * those overrides with the configured pool settings and with the driver, credentials and JDBC URL
 * of the connection. All four pools therefore point at the same database and differ only in name,
 * maximum size and, for the system pool, the DataSource class.
 */
package com.valdador.pwfl.database;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Optional;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

public class ConnectionPoolFactory {

    private static final String SYSTEM_POOL_NAME = "PlusWorkflow system";
    private static final String XPDL_POOL_NAME = "PlusWorkflow xpdl";
    private static final String PLUGIN_POOL_NAME = "PlusWorkflow plugin";
    private static final String LOCK_MASTER_POOL_NAME = "PlusWorkflow lock master";

    /**
     * Only this pool uses PlusWorkflowHikariDataSource instead of a plain HikariDataSource; its
     * maximum size comes from the configured pool size.
     */
    public static DataSource createSystemDataSource(DatabaseConfig dbConfig) {
        ConfigOverrides systemConfigOverrides = ConfigOverrides.builder()
                .poolName(SYSTEM_POOL_NAME)
                .build();

        HikariConfig config = createConfigWithConnection(dbConfig, systemConfigOverrides);
        return new PlusWorkflowHikariDataSource(config);
    }

    /**
     * Capped at one connection whatever size is configured, so concurrent callers of this pool
     * wait for each other.
     */
    public static DataSource createXpdlDataSource(DatabaseConfig dbConfig) {
        ConfigOverrides xpdlConfigOverrides = ConfigOverrides.builder()
                .poolName(XPDL_POOL_NAME)
                .poolSize(1)
                .build();

        HikariConfig config = createConfigWithConnection(dbConfig, xpdlConfigOverrides);
        return new HikariDataSource(config);
    }

    public static DataSource createPluginDataSource(DatabaseConfig dbConfig) {
        ConfigOverrides pluginConfigOverrides = ConfigOverrides.builder()
                .poolName(PLUGIN_POOL_NAME)
                .build();

        HikariConfig config = createConfigWithConnection(dbConfig, pluginConfigOverrides);
        return new HikariDataSource(config);
    }

    /**
     * Capped at two connections, independent of the configured pool size.
     */
    public static DataSource createLockMasterDataSource(DatabaseConfig dbConfig) {
        ConfigOverrides pluginConfigOverrides = ConfigOverrides.builder()
                .poolName(LOCK_MASTER_POOL_NAME)
                .poolSize(2)
                .build();
        HikariConfig config = createConfigWithConnection(dbConfig, pluginConfigOverrides);
        return new HikariDataSource(config);
    }

    /**
     * The driver class comes from the connection's DatabaseType, while the JDBC URL is read
     * directly from the connection config.
     */
    private static HikariConfig createConfigWithConnection(DatabaseConfig dbConfig, ConfigOverrides configOverrides) {
        DatabaseConfig.Connection connection = dbConfig.connection();
        DatabaseType type = connection.getType();

        HikariConfig config = createBaseConfig(dbConfig.pool(), configOverrides);
        config.setDriverClassName(type.driverClassName());
        config.setUsername(connection.getUsername());
        config.setPassword(connection.getPassword());
        config.setJdbcUrl(connection.getConnectionUrl());
        return config;
    }

    private static HikariConfig createBaseConfig(DatabaseConfig.Pool poolConfig, ConfigOverrides configOverrides) {
        HikariConfig pool = new HikariConfig();
        pool.setConnectionTimeout(poolConfig.getConnectionTimeout().intValue());
        // A non-null override wins over the configured size; with a configured size of 20 the xpdl
        // pool gets 1, while the plugin pool, having no override, gets 20.
        pool.setMaximumPoolSize(
                Optional.ofNullable(configOverrides.getPoolSize())
                        .orElse(poolConfig.getSize()));
        pool.setMinimumIdle(poolConfig.getIdle());
        pool.setConnectionInitSql(poolConfig.getConnectionInitSql());
        pool.setPoolName(configOverrides.getPoolName());
        pool.setLeakDetectionThreshold(poolConfig.getLeakDetectionThreshold().intValue());
        return pool;
    }

    @Builder
    @Getter
    @AllArgsConstructor
    private static class ConfigOverrides {

        @NonNull
        private String poolName;
        private Integer poolSize;

    }

}
