/*
 * Immutable, builder-made set of JDBC connection and pool settings; only getters are generated, so
 * values stay fixed once build() returns.
 */
package com.valdador.pwfl.workflow.simulation.delegated.config;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class SimulationDatabaseConfig {
    /**
     * Static and shared across all instances rather than set per builder.
     */
    public static String SHARK_OBJECT_ID_COLUMN = "objectid";
    public static String SHARK_OBJECT_VERSION_COLUMN = "objectversion";

    private final String driverName;

    private final String databaseName;

    private final String jdbcUrl;

    private final String username;

    private final String password;

    /**
     * Boxed Integer, so a value never given to the builder stays null rather than zero.
     */
    private final Integer size;

    private final Integer idle;

    private final Integer connectionTimeout;

    private final String connectionInitSql;

    private final String poolName;

    private final Integer leakDetectionThreshold;
}
