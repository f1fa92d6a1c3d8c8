/*
 * Lists every database setting that can be given as an environment variable. toKey adds the
 * PWFL_DB_ prefix to the constant name, so POOL_SIZE becomes PWFL_DB_POOL_SIZE. Every constant
 * also counts when the environment reader checks whether any variable is set.
 */
package com.valdador.pwfl.config.database.strategy.environment;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum EnvironmentDatabaseKey {
    HOST,
    TYPE,
    PORT,
    USERNAME,
    PASSWORD,
    NAME,
    OPTIONS,
    CONNECTION_URL,

    POOL_SIZE,
    POOL_IDLE,
    POOL_CONNECTION_TIMEOUT,
    POOL_LEAK_DETECTION_THRESHOLD,
    POOL_CONNECTION_INIT_SQL,

    THREADS_MONITORING_ENABLED,
    THREADS_MONITORING_TASK_ENABLED,
    THREADS_MONITORING_TASK_DELAY,
    THREADS_MONITORING_TASK_PERIOD,
    THREADS_MONITORING_WARNINGS_DANGEROUS_PROCESS_LOCKS,
    THREADS_MONITORING_WARNINGS_REDUNDANT_SHARK_TRANSACTIONS,
    THREADS_MONITORING_WARNINGS_REDUNDANT_HIKARI_CONNECTIONS;

    public String toKey() {
        return "PWFL_DB_" + name();
    }
}
