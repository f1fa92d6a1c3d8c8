/*
 * Copies the database settings from `DatabaseConfig` into the `DatabaseManager.*` keys of the
 * given `Properties`, then binds the same config to `SharkDataSourceConfig`. The values are
 * derived from the database type. For MSSQL only, the live data source is probed for an `objectid`
 * column in `usertable`, and that decides whether the object id and version column names are set.
 * `set` removes any key whose derived value is null, so unsupported types end up with no entry
 * rather than a stale one. For example, DB2 gets `ObjectId` as the id column, while its version
 * column and db name keys are removed.
 */
package com.valdador.pwfl.database.shark;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.dods.SharkDataSourceConfig;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Properties;

import org.springframework.util.Assert;

public class SharkDatabaseProperties {

    public static void init(Properties props, DatabaseConfig config) {
        DatabaseConfig.Connection connection = config.connection();
        String user = connection.getUsername();
        String password = connection.getPassword();
        // Fails fast with an `IllegalArgumentException` when the password contains a comma.
        Assert.doesNotContain(password, ",", "Hasło do bazy danych nie może zawierać znaku \",\"");

        DatabaseType type = connection.getType();
        // Computed once and shared by both column lookups; it is always true for non-MSSQL types,
        // so only MSSQL depends on the database probe.
        boolean hasMssqlObjectIdColumnName = hasMssqlObjectIdColumnName(type);

        set(props, "DatabaseManager.DB.sharkdb.JdbcDriver", type.driverClassName());
        set(props, "DatabaseManager.DB.sharkdb.Connection.Url", connection.getConnectionUrl());
        set(props, "DatabaseManager.DB.sharkdb.dbName", typeToDbName(type));
        set(props, "DatabaseManager.DB.DatabaseName", connection.getName());
        set(props, "DatabaseManager.ObjectIdColumnName", typeToObjectIdColumn(type, hasMssqlObjectIdColumnName));
        set(props, "DatabaseManager.VersionColumnName", typeToVersionColumn(type, hasMssqlObjectIdColumnName));

        set(props, "DatabaseManager.DB.sharkdb.Connection.User", user != null ? user : "");
        set(props, "DatabaseManager.DB.sharkdb.Connection.Password", password != null ? password : "");
        SharkDataSourceConfig.bindDatabaseConfig(config);
    }

    private static String typeToDbName(DatabaseType type) {
        if (type == DatabaseType.PostgreSQL) {
            return "postgres";
        } else if (type == DatabaseType.MSSQL) {
            return "mssql";
        }
        return null;
    }

    private static boolean hasMssqlObjectIdColumnName(DatabaseType type) {
        if (type == DatabaseType.MSSQL) {
            return hasObjectIdColumnName();
        }
        return true;
    }

    /**
     * Catalog and schema are passed as null, so columns of any table matching `usertable` in any
     * schema count, and the name test ignores case. Any failure, including being unable to
     * connect, yields false, which removes both column keys for MSSQL.
     */
    private static boolean hasObjectIdColumnName() {
        try (Connection connection = DataSourceFactory.getDataSource().getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();

            try (ResultSet resultSet = metaData.getColumns(null, null, "usertable", null)) {
                while (resultSet.next()) {
                    String name = resultSet.getString("COLUMN_NAME");
                    if ("objectid".equalsIgnoreCase(name)) {
                        return true;
                    }
                }
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static String typeToObjectIdColumn(DatabaseType type, boolean hasObjectIdColumnName) {
        if (type == DatabaseType.PostgreSQL ||
            (type == DatabaseType.MSSQL && hasObjectIdColumnName) ||
            type == DatabaseType.DB2 ||
            type == DatabaseType.DB2AS400) {
            return "ObjectId";
        }
        return null;
    }

    private static String typeToVersionColumn(DatabaseType type, boolean hasObjectIdColumnName) {
        if (type == DatabaseType.PostgreSQL ||
            (type == DatabaseType.MSSQL && hasObjectIdColumnName)) {
            return "ObjectVersion";
        }
        return null;
    }

    private static void set(Properties props, String name, String value) {
        if (value != null) {
            props.setProperty(name, value);
        } else {
            props.remove(name);
        }
    }
}
