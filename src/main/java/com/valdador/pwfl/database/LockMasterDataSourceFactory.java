/*
 * Holds the one process-wide DataSource for the lock master database, bound once and then read
 * through static methods. getDataSource and getConnection throw IllegalStateException until
 * bindDataSource has run, while findDataSource returns an empty Optional.
 */
package com.valdador.pwfl.database;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

public class LockMasterDataSourceFactory {

    private static volatile DataSource dataSource;

    public static void bindDataSource(DataSource dataSource) {
        checkNotNull(dataSource);
        // Once a source is set, a later bind throws IllegalStateException.
        checkState(LockMasterDataSourceFactory.dataSource == null);
        LockMasterDataSourceFactory.dataSource = dataSource;
    }

    public static DataSource getDataSource() {
        checkState(dataSource != null, "No bound lock master datasource found");
        return dataSource;
    }

    public static Optional<DataSource> findDataSource() {
        return Optional.ofNullable(dataSource);
    }

    public static Connection getConnection() throws SQLException {
        return getDataSource().getConnection();
    }
}
