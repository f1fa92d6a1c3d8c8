/*
 * Builds a DatabaseConfig from PWFL_DB_ environment variables, but only when at least one of them
 * holds a non-blank value. Connection host, type, port and name are required. Other values fall
 * back to empty strings, null, or the defaults from Pool and ThreadsMonitoring. Parse or lookup
 * failures surface as unchecked exceptions from read.
 */
package com.valdador.pwfl.config.database.strategy.environment;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.database.DatabaseConfig.Connection;
import com.valdador.pwfl.config.database.DatabaseConfig.Embedded;
import com.valdador.pwfl.config.database.DatabaseConfig.Pool;
import com.valdador.pwfl.config.database.DatabaseConfig.ThreadsMonitoring;
import com.valdador.pwfl.config.database.DatabaseConfig.ThreadsMonitoring.Task;
import com.valdador.pwfl.config.database.DatabaseProperties;
import com.valdador.pwfl.config.database.DatabasePropertiesResolveResult;
import com.valdador.pwfl.config.database.strategy.DatabaseConfigStrategy;
import com.valdador.pwfl.database.DatabaseType;

import java.util.Optional;
import java.util.stream.Stream;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@Value
public class EnvironmentDatabaseProperties implements DatabaseProperties {
    DatabaseConfig databaseConfig;

    public static Optional<DatabasePropertiesResolveResult> read() {
        // With no variable set this returns empty rather than a partial config.
        if (containsAnyKey()) {
            log.info("Configuring database connection properties from system environment variables");
            DatabaseConfig databaseConfig = DatabaseConfig.builder()
                    .connection(readConnection())
                    .pool(readPool())
                    .embedded(Embedded.builder().enabled(false).build())
                    .threadsMonitoring(readThreadsMonitoring())
                    .build();
            EnvironmentDatabaseProperties environmentProperties = new EnvironmentDatabaseProperties(databaseConfig);
            return Optional.of(new DatabasePropertiesResolveResult(
                    environmentProperties,
                    DatabaseConfigStrategy.ENVIRONMENT
            ));
        }
        return Optional.empty();
    }

    /**
     * Any single non-blank variable turns this strategy on, even one this class never reads. For
     * example, setting only PWFL_DB_POOL_SIZE=10 passes this check. readConnection then throws
     * IllegalArgumentException for PWFL_DB_TYPE, because TYPE is the first required key it reads.
     */
    private static boolean containsAnyKey() {
        return Stream.of(EnvironmentDatabaseKey.values())
                .map(EnvironmentDatabaseProperties::readNotRequiredEnv)
                .anyMatch(Optional::isPresent);
    }

    private static Connection readConnection() {
        var databaseType = DatabaseType.resolve(readEnv(EnvironmentDatabaseKey.TYPE));
        Connection.ConnectionBuilder connectionBuilder = Connection.builder()
                .host(readEnv(EnvironmentDatabaseKey.HOST))
                .type(databaseType)
                .port(Integer.parseInt(readEnv(EnvironmentDatabaseKey.PORT)))
                .username(readNotRequiredEnv(EnvironmentDatabaseKey.USERNAME).orElse(""))
                .password(readNotRequiredEnv(EnvironmentDatabaseKey.PASSWORD).orElse(""))
                .name(readEnv(EnvironmentDatabaseKey.NAME))
                .connectionUrl(readNotRequiredEnv(EnvironmentDatabaseKey.CONNECTION_URL).orElse(null));
        // Options are set only for MSSQL, defaulting to "encrypt=false;". For any other type
        // PWFL_DB_OPTIONS is not read.
        if (databaseType == DatabaseType.MSSQL) {
            connectionBuilder = connectionBuilder.options(readNotRequiredEnv(EnvironmentDatabaseKey.OPTIONS).orElse("encrypt=false;"));
        }
        return connectionBuilder.build();
    }

    private static Pool readPool() {
        Pool defaultPoolProperties = Pool.getDefaultPoolProperties();
        // Each default is turned into a string and parsed back, so a set value and a default go
        // through the same parseInt. A non-numeric value throws NumberFormatException.
        int size = Integer.parseInt(readNotRequiredEnv(EnvironmentDatabaseKey.POOL_SIZE).orElse(defaultPoolProperties.getSize().toString()));
        int idle = Integer.parseInt(readNotRequiredEnv(EnvironmentDatabaseKey.POOL_IDLE).orElse(defaultPoolProperties.getIdle().toString()));
        int connectionTimeout = Integer.parseInt(readNotRequiredEnv(EnvironmentDatabaseKey.POOL_CONNECTION_TIMEOUT).orElse(defaultPoolProperties.getConnectionTimeout().toString()));
        int leakDetectionThreshold = Integer.parseInt(readNotRequiredEnv(EnvironmentDatabaseKey.POOL_LEAK_DETECTION_THRESHOLD).orElse(defaultPoolProperties.getLeakDetectionThreshold().toString()));
        // Init SQL stays null when the variable is unset or blank.
        String connectionInitSql = readNotRequiredEnv(EnvironmentDatabaseKey.POOL_CONNECTION_INIT_SQL).orElse(null);
        return Pool.builder()
                .size(size)
                .idle(idle)
                .connectionTimeout(connectionTimeout)
                .leakDetectionThreshold(leakDetectionThreshold)
                .connectionInitSql(connectionInitSql)
                .build();
    }

    private static ThreadsMonitoring readThreadsMonitoring() {
        ThreadsMonitoring defaultThreadsMonitoringProperties = ThreadsMonitoring.getDefaultThreadsMonitoringProperties();
        // Only the task is given here. The enabled flags and warning keys are not read by this
        // class, so the builder receives no value for them.
        return ThreadsMonitoring.builder()
                .task(readThreadStateMonitoringTask(defaultThreadsMonitoringProperties))
                .build();
    }

    private static Task readThreadStateMonitoringTask(ThreadsMonitoring defaultThreadsMonitoringProperties) {
        // Delay and period are parsed as long. Each falls back to the matching value of the
        // default task.
        long taskDelay = Long.parseLong(readNotRequiredEnv(EnvironmentDatabaseKey.THREADS_MONITORING_TASK_DELAY).orElse(defaultThreadsMonitoringProperties.getTask().getDelay().toString()));
        long taskPeriod = Long.parseLong(readNotRequiredEnv(EnvironmentDatabaseKey.THREADS_MONITORING_TASK_PERIOD).orElse(defaultThreadsMonitoringProperties.getTask().getPeriod().toString()));
        return Task.builder()
                .delay(taskDelay)
                .period(taskPeriod)
                .build();
    }

    private static String readEnv(EnvironmentDatabaseKey key) {
        // The message names the full variable, for example "Cannot read environment variable
        // PWFL_DB_HOST".
        return readNotRequiredEnv(key).orElseThrow(() -> new IllegalArgumentException("Cannot read environment variable " + key.toKey()));
    }

    private static Optional<String> readNotRequiredEnv(EnvironmentDatabaseKey key) {
        // A variable that is null or only whitespace counts as absent, so PWFL_DB_PORT="  "
        // behaves as if unset.
        return Optional.ofNullable(System.getenv(key.toKey())).filter(StringUtils::isNotBlank);
    }
}
