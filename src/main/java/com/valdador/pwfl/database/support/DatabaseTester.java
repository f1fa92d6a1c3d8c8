package com.valdador.pwfl.database.support;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.util.Exceptions;

import lombok.experimental.UtilityClass;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

@UtilityClass
public class DatabaseTester {

    /**
     * Builds a fresh data source per call from the given settings, so nothing is pooled or cached
     * between tests.
     */
    public static boolean testDatabaseConnection(DatabaseConfig.Connection connection) {
        DriverManagerDataSource ds = new DriverManagerDataSource();
        ds.setUrl(connection.getConnectionUrl());
        ds.setUsername(connection.getUsername());
        ds.setPassword(connection.getPassword());
        ds.setDriverClassName(connection.getType().driverClassName());
        // Only whether a connection can be opened counts; the connection obtained here is closed
        // again at once, and any exception becomes false.
        return Exceptions.safe(() -> ds.getConnection().close());
    }
}
