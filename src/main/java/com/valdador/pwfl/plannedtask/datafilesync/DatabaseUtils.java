/*
 * Provides the JDBC helpers the sync task uses to inspect and change the target table and to bind
 * row values. Table lookups go through DatabaseMetaData and match names without case. DDL is built
 * per dialect for PostgreSQL, MSSQL and Oracle from the platform's current database type.
 * getDatabaseColumnType turns a column type into a dialect type name, and
 * setPreparedStatementParam takes that same name to choose how a text value is parsed and bound,
 * so the two must stay in step.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

class DatabaseUtils {

    /**
     * The level changes only when the database supports it and the connection is not already at
     * it; otherwise the current level is kept.
     */
    static void setTransactionIsolationLevel(Connection connection, int level) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        if (metaData.supportsTransactionIsolationLevel(level) && connection.getTransactionIsolation() != level) {
            connection.setTransactionIsolation(level);
        }
    }

    /**
     * Scans every table the metadata reports across all catalogs and schemas and matches names
     * ignoring case, so Orders matches ORDERS.
     */
    static boolean tableExists(String tableName, Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        try (ResultSet tables = metaData.getTables(null, null, "%", null)) {
            while (tables.next()) {
                String existingTable = tables.getString("TABLE_NAME");
                if (existingTable.equalsIgnoreCase(tableName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds in one batch each configured column whose lower-cased name is missing from the table;
     * existing columns are never dropped or retyped.
     */
    static void updateTableColumns(String tableName, List<ColumnDefinition> columns, Connection connection) throws SQLException {
        DatabaseType databaseType = NativeSqlUtils.getDatabaseType();
        try (Statement statement = connection.createStatement()) {
            // The metadata column lookup takes a name pattern in the stored case, so the table
            // name is first resolved to the case the database keeps it in.
            String realTableName = getRealTableName(tableName, connection);
            List<String> existingColumns = getColumns(realTableName, connection).stream().map(String::toLowerCase).toList();
            for (ColumnDefinition columnDefinition : columns) {
                if (existingColumns.contains(columnDefinition.getName().toLowerCase())) {
                    continue;
                }
                String createColumnQuery = "ALTER TABLE %s ADD %s %s".formatted(
                        realTableName,
                        columnDefinition.getName().toLowerCase(),
                        getDatabaseColumnType(columnDefinition.getType(), databaseType)
                );
                statement.addBatch(createColumnQuery);
            }
            statement.executeBatch();
        }
    }

    // returns the table name with the case used by the database
    private static String getRealTableName(String tableName, Connection connection) throws SQLException {
        // Returns the first case-insensitive match, or null when no table matches.
        DatabaseMetaData metaData = connection.getMetaData();
        try (ResultSet tables = metaData.getTables(null, null, "%", null)) {
            while (tables.next()) {
                String existingTable = tables.getString("TABLE_NAME");
                if (existingTable.equalsIgnoreCase(tableName)) {
                    return existingTable;
                }
            }
        }
        return null;
    }

    /**
     * The name is used as a metadata pattern, so it must be in the stored case for any columns to
     * be found.
     */
    private static List<String> getColumns(String tableName, Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        List<String> columns = new ArrayList<>();
        try (ResultSet rs = metaData.getColumns(null, null, tableName, null)) {
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME"));
            }
        }
        return columns;
    }

    /**
     * Only these three dialects have a branch; each table gets a generated id primary key plus the
     * given columns, with their names lower-cased.
     */
    static void createTable(String tableName, List<ColumnDefinition> columns, Connection connection) throws SQLException {
        DatabaseType databaseType = NativeSqlUtils.getDatabaseType();
        switch (databaseType) {
            case PostgreSQL -> createTablePostgreSQL(tableName, columns, connection);
            case MSSQL -> createTableMSSQL(tableName, columns, connection);
            case Oracle -> createTableOracle(tableName, columns, connection);
        }
    }

    /**
     * The sequence is batched before the table because the id default calls nextval on it; for a
     * table named orders the sequence is orders_id_seq.
     */
    private static void createTablePostgreSQL(String tableName, List<ColumnDefinition> columns, Connection connection) throws SQLException {
        String sequenceName = tableName + "_id_seq";
        String sequenceCreateQuery = "CREATE SEQUENCE %s".formatted(sequenceName);
        String idColumn = "id BIGINT DEFAULT nextval('%s') PRIMARY KEY".formatted(sequenceName);
        String columnDefs = Stream.concat(
                        Stream.of(idColumn),
                        columns.stream()
                                .map(col -> "%s %s".formatted(col.getName().toLowerCase(), getDatabaseColumnType(col.getType(), DatabaseType.PostgreSQL)))
                )
                .collect(Collectors.joining(", "));
        String tableCreateQuery = "CREATE TABLE %s (%s)".formatted(tableName, columnDefs);
        try (Statement statement = connection.createStatement()) {
            statement.addBatch(sequenceCreateQuery);
            statement.addBatch(tableCreateQuery);
            statement.executeBatch();
        }
    }

    /**
     * MSSQL generates ids itself through IDENTITY, starting at 1 and stepping by 1, so no sequence
     * is created.
     */
    private static void createTableMSSQL(String tableName, List<ColumnDefinition> columns, Connection connection) throws SQLException {
        String idColumn = "id INT IDENTITY(1,1) PRIMARY KEY";
        String columnDefs = Stream.concat(
                        Stream.of(idColumn),
                        columns.stream()
                                .map(col -> "%s %s".formatted(col.getName().toLowerCase(), getDatabaseColumnType(col.getType(), DatabaseType.MSSQL)))
                )
                .collect(Collectors.joining(", "));
        String tableCreateQuery = "CREATE TABLE %s (%s)".formatted(tableName, columnDefs);
        try (Statement statement = connection.createStatement()) {
            statement.execute(tableCreateQuery);
        }
    }

    /**
     * The table and sequence are batched before the trigger because it refers to both; the trigger
     * only fills id when an insert leaves it null.
     */
    private static void createTableOracle(String tableName, List<ColumnDefinition> columns, Connection connection) throws SQLException {
        String sequenceName = tableName + "_id_seq";
        String triggerName = tableName + "_id_trg";
        String idColumn = "id NUMBER(19) PRIMARY KEY";
        String columnDefs = Stream.concat(
                        Stream.of(idColumn),
                        columns.stream()
                                .map(col -> "%s %s".formatted(col.getName().toLowerCase(), getDatabaseColumnType(col.getType(), DatabaseType.Oracle)))
                )
                .collect(Collectors.joining(", "));
        String tableCreateQuery = "CREATE TABLE %s (%s)".formatted(tableName, columnDefs);
        String sequenceCreateQuery = "CREATE SEQUENCE %s START WITH 1 INCREMENT BY 1".formatted(sequenceName);
        // fills the id column from the sequence on insert
        String triggerCreateQuery = """
                CREATE OR REPLACE TRIGGER %s
                BEFORE INSERT ON %s
                FOR EACH ROW
                WHEN (new.id IS NULL)
                BEGIN
                    SELECT %s.NEXTVAL INTO :new.id FROM dual;
                END;
                """.formatted(triggerName, tableName, sequenceName);
        try (Statement statement = connection.createStatement()) {
            statement.addBatch(tableCreateQuery);
            statement.addBatch(sequenceCreateQuery);
            statement.addBatch(triggerCreateQuery);
            statement.executeBatch();
        }
    }

    /**
     * DOUBLE, for example, maps to float8 on PostgreSQL, float on MSSQL and BINARY_DOUBLE on
     * Oracle; unlisted column types become 1024-character text, and any other database type
     * throws.
     */
    static String getDatabaseColumnType(ColumnType columnType, DatabaseType databaseType) {
        if (databaseType == DatabaseType.PostgreSQL) {
            return switch (columnType) {
                case INTEGER -> "int8";
                case FLOAT -> "float4";
                case DOUBLE -> "float8";
                case TIMESTAMP -> "timestamp";
                default -> "varchar(1024)";
            };
        }
        if (databaseType == DatabaseType.MSSQL) {
            return switch (columnType) {
                case INTEGER -> "int";
                case FLOAT, DOUBLE -> "float";
                case TIMESTAMP -> "datetime";
                default -> "varchar(1024)";
            };
        }
        if (databaseType == DatabaseType.Oracle) {
            return switch (columnType) {
                case INTEGER -> "NUMBER(19)";
                case FLOAT -> "BINARY_FLOAT";
                case DOUBLE -> "BINARY_DOUBLE";
                case TIMESTAMP -> "TIMESTAMP";
                default -> "VARCHAR2(1024)";
            };
        }
        throw new RuntimeException("Database type: [%s] is not supported".formatted(databaseType.name()));
    }

    /**
     * Matches the lower-cased name from getDatabaseColumnType: int8 binds as BIGINT via
     * Long.parseLong, the float names bind as FLOAT, and timestamp needs the JDBC yyyy-mm-dd
     * hh:mm:ss form. Anything else, such as MSSQL's datetime or Oracle's NUMBER(19), is bound as a
     * plain string.
     */
    static void setPreparedStatementParam(PreparedStatement statement, int index, String type, String value) throws SQLException {
        switch (type.toLowerCase()) {
            case "integer", "int" -> setValue(statement, index, value, Types.INTEGER, Integer::parseInt);
            case "int8" -> setValue(statement, index, value, Types.BIGINT, Long::parseLong);
            case "float", "float4", "float8" -> setValue(statement, index, value, Types.FLOAT, DatabaseUtils::parseFloat);
            case "double", "double8" -> setValue(statement, index, value, Types.DOUBLE, DatabaseUtils::parseDouble);
            case "timestamp" -> setValue(statement, index, value, Types.TIMESTAMP, Timestamp::valueOf);
            default -> statement.setString(index, value);
        }
    }

    /**
     * A blank or null value binds SQL NULL of the given type instead of being parsed, so empty
     * cells never raise a parse error.
     */
    private static void setValue(PreparedStatement statement, int index, String value, int sqlType, Function<String, Object> valueFunction) throws SQLException {
        if (StringUtils.isNotBlank(value)) {
            statement.setObject(index, valueFunction.apply(value), sqlType);
        } else {
            statement.setNull(index, sqlType);
        }
    }

    /**
     * Accepts a decimal comma, so 3,5 becomes 3.5.
     */
    private static Float parseFloat(String value) {
        return Float.parseFloat(value.replace(',', '.'));
    }

    private static Double parseDouble(String value) {
        return Double.parseDouble(value.replace(',', '.'));
    }

    /**
     * Each row becomes a map keyed by lower-cased column name, with every value read as a string
     * and null stored as an empty string.
     */
    static List<Map<String, String>> executeQuery(String query, Connection connection) throws SQLException {
        List<Map<String, String>> results = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int numColumns = metaData.getColumnCount();
            while (resultSet.next()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 1; i <= numColumns; i++) {
                    String columnName = metaData.getColumnName(i).toLowerCase();
                    String value = resultSet.getString(i);
                    row.put(columnName, value != null ? value : "");
                }
                results.add(row);
            }
        }
        return results;
    }
}
