package com.valdador.pwfl.database;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import javax.sql.DataSource;

/**
 * Static holder for the main (workflow) data source; it can be bound only once per class loader, and a
 * second bind throws IllegalStateException.
 */
public class DataSourceFactory {

    private static volatile DataSource dataSource;

    public static void bindDataSource(DataSource dataSource) {
        checkNotNull(dataSource);
        checkState(DataSourceFactory.dataSource == null);
        DataSourceFactory.dataSource = dataSource;
    }

    public static DataSource getDataSource() {
        // Fails fast with IllegalStateException until bindDataSource has run.
        checkState(dataSource != null, "No bound datasource found");
        return dataSource;
    }
}
