package com.valdador.pwfl.database.dods;

import com.google.common.base.Preconditions;
import com.valdador.pwfl.config.database.DatabaseConfig;

/**
 * Holder konfiguracji bazy danych używanej przez {@link HikariConnectionAllocator}.
 */
public class SharkDataSourceConfig {

    /**
     * Volatile so a config bound at startup is visible to allocators created on other threads.
     */
    private static volatile DatabaseConfig databaseConfig;

    /**
     * Zapamiętuje konfigurację bazy danych.
     *
     * @param databaseConfig {@link DatabaseConfig} konfiguracja bazy danych
     */
    public static void bindDatabaseConfig(DatabaseConfig databaseConfig) {
        SharkDataSourceConfig.databaseConfig = databaseConfig;
    }

    /**
     * Czy konfiguracja bazy danych została zapamiętana.
     */
    public static boolean isBound() {
        return databaseConfig != null;
    }

    /**
     * Fails with IllegalStateException until bindDatabaseConfig has supplied a non-null config.
     */
    public static DatabaseConfig getDatabaseConfig() {
        Preconditions.checkState(databaseConfig != null, "No bound database config found");
        return databaseConfig;
    }
}
