package com.valdador.pwfl.health.indicator;

import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.health.HealthStatusEnum;
import com.valdador.pwfl.health.dto.DatabaseHealth;
import com.valdador.pwfl.health.dto.DatabaseHealth.DatabaseHealthBuilder;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Indicator for checking database health status.
 * <p>
 * This component performs the following checks:
 * <ul>
 *     <li>Database connectivity</li>
 *     <li>Query execution capability</li>
 *     <li>Database metadata retrieval</li>
 * </ul>
 * </p>
 * <p>
 * The health status can be:
 * <ul>
 *     <li>UP - Database is accessible and operational</li>
 *     <li>DOWN - Database is not accessible or has issues</li>
 * </ul>
 * </p>
 */
@Component
@Slf4j
public class DatabaseHealthIndicator {

    /**
     * Must match the column alias used in both validation queries, since the result is read by
     * this label rather than by index.
     */
    private static final String TEST_COLUMN = "test";

    /**
     * Performs health check of the database.
     *
     * @param basic if true, returns only basic status without detailed information
     * @return database health status with optional detailed information
     */
    public DatabaseHealth check(boolean basic) {
        // Any unexpected exception from the steps below ends as DOWN with its message instead of
        // propagating to the caller.
        try {
            // Test basic connectivity first
            if (!checkConnectivity()) {
                // Connectivity is checked on its own pooled connection; on failure neither the
                // query nor the metadata lookup runs, so no response time is reported.
                return DatabaseHealth.builder()
                    .status(HealthStatusEnum.DOWN)
                    .error("Database connection failed")
                    .build();
            }
            // Execute test query
            QueryExecutionResult queryResult = executeValidationQuery();
            // A query that returns no row or a value other than 1 counts as DOWN even though the
            // connection was opened.
            HealthStatusEnum status = queryResult.success ? HealthStatusEnum.UP : HealthStatusEnum.DOWN;
            
            // For basic check, return only status
            if (basic) {
                // Basic mode skips metadata and response time but still runs both the connectivity
                // check and the validation query.
                return DatabaseHealth.builder()
                    .status(status)
                    .build();
            }
            
            // Get detailed metadata
            DatabaseHealthBuilder builder = getDatabaseMetadata();
            // Missing metadata does not change the status; the query result alone decides UP or
            // DOWN and the error is reported next to it.
            if (builder == null) {
                return DatabaseHealth.builder()
                    .status(status)
                    .responseTime(queryResult.responseTime)
                    .error("Could not retrieve database metadata")
                    .build();
            }
            
            // Complete detailed response
            return builder
                .status(status)
                .responseTime(queryResult.responseTime)
                .build();
        } catch (Exception e) {
            log.error("Database health check failed", e);
            return DatabaseHealth.builder()
                .status(HealthStatusEnum.DOWN)
                .error(e.getMessage())
                .build();
        }
    }

    /**
     * Checks basic database connectivity.
     *
     * @return true if connection is established, false otherwise
     */
    private boolean checkConnectivity() {
        // The connection is closed by try-with-resources right after the check, so it only proves
        // one connection could be obtained.
        try (Connection connection = DataSourceFactory.getDataSource().getConnection()) {
            // isClosed on a freshly obtained connection is a cheap sanity check; a null from the
            // data source is treated as failure rather than an exception.
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            log.error("Database connectivity check failed", e);
            return false;
        }
    }

    /**
     * Retrieves database metadata.
     *
     * @return builder with database metadata or null if retrieval fails
     */
    private DatabaseHealthBuilder getDatabaseMetadata() {
        // Metadata is read over a separate connection from the one used for the validation query.
        try (Connection connection = DataSourceFactory.getDataSource().getConnection()) {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            
            // All metadata values are read before the connection closes; the builder holds only
            // plain strings afterwards.
            return DatabaseHealth.builder()
                .databaseName(dbMetaData.getDatabaseProductName())
                .databaseVersion(dbMetaData.getDatabaseProductVersion())
                .driverName(dbMetaData.getDriverName())
                .driverVersion(dbMetaData.getDriverVersion())
                .connectionUrl(dbMetaData.getURL())
                .username(dbMetaData.getUserName());
        } catch (SQLException e) {
            log.warn("Could not retrieve database metadata", e);
            // Null is the signal check uses to fall back to a status-only response.
            return null;
        }
    }

    /**
     * Determines the appropriate validation query based on database type.
     *
     * @param databaseProductName the name of the database product
     * @return the validation query to use
     */
    private String getValidationQuery(String databaseProductName) {
        // The match is case-insensitive and by substring, so any product name containing "oracle"
        // gets the DUAL form.
        if (databaseProductName != null && databaseProductName.toLowerCase().contains("oracle")) {
            // Oracle requires a FROM clause, hence the DUAL table.
            return "SELECT 1 as test FROM DUAL";
        }
        // Every other database is assumed to accept a SELECT without FROM.
        return "SELECT 1 as test";
    }

    /**
     * Executes a simple test query and measures response time.
     *
     * @return query execution result containing success status and response time
     */
    private QueryExecutionResult executeValidationQuery() {
        try {
            // Timing covers obtaining the connection through the transaction wrapper plus the
            // metadata lookup and the query, not the query alone.
            long startTime = System.currentTimeMillis();
            
            // The cast unboxes the callback result; a null return would throw here and be caught
            // below as "Error".
            boolean success = TransactionWrapper.get().doInJdbcConnection(connection -> {
                try {
                    String databaseProductName = connection.getMetaData().getDatabaseProductName();
                    String validationQuery = getValidationQuery(databaseProductName);
                    
                    try (Statement statement = connection.createStatement();
                         ResultSet resultSet = statement.executeQuery(validationQuery)) {
                        // Column is read by label, so the alias in the query must stay "test".
                        return resultSet.next() && resultSet.getInt(TEST_COLUMN) == 1;
                    }
                } catch (SQLException e) {
                    // SQLException is checked and cannot leave the lambda, so it is wrapped and
                    // ends in the outer catch.
                    throw new RuntimeException(e);
                }
            });
            
            long endTime = System.currentTimeMillis();
            // An elapsed time is reported only on success; a false result gives "Failed", while an
            // exception gives "Error".
            String responseTime = success ? (endTime - startTime) + "ms" : "Failed";
            
            return new QueryExecutionResult(success, responseTime);
        } catch (Exception e) {
            log.error("Database query execution check failed", e);
            return new QueryExecutionResult(false, "Error");
        }
    }

    /**
     * Immutable record containing query execution results.
     */
    private record QueryExecutionResult(boolean success, String responseTime) {}
}
