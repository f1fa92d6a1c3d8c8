/*
 * Adapts one pooled JDBC connection to DODS's ExtendedDBConnection for a single allocation. The
 * allocator builds it and calls allocate(); after that, every execute, commit, rollback and
 * autocommit call first runs validate(), which requires the connection to be allocated and not
 * closed. Non-select prepared statements are cached per connection up to a limit fixed in the
 * constructor. An SQLException passed to handleException marks the connection for dropping unless
 * it carries the soft error code. release() then either drops it or hands it back, and both routes
 * close the cached statements, the shared Statement and the JDBC connection, which returns it to
 * the Hikari pool.
 */
package com.valdador.pwfl.database.dods;

import com.lutris.appserver.server.sql.DatabaseManagerException;
import com.lutris.appserver.server.sql.ExtendedDBConnection;
import com.lutris.appserver.server.sql.standard.StandardLogicalDatabase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.enhydra.dods.Common;
import org.enhydra.dods.DODS;

/**
 * Połączenie {@link ExtendedDBConnection} oparte na połączeniu z puli <i>Hikari</i>:
 * <ul>
 *     <li>Użycie instancji {@link HikariConnectionAllocator}</li>
 *     <li>{@link HikariDBConnection#close()} zamyka połączenie pobrane z <i>Hikari</i> pool</li>
 * </ul>
 */
@Slf4j
public class HikariDBConnection implements ExtendedDBConnection {

    /**
     * handleException treats an exception carrying this code as soft, so it does not mark the
     * connection for dropping.
     */
    private static final int SOFT_EXCEPTION_CODE = 11111111;

    private final HikariConnectionAllocator allocator;

    @Getter
    private Connection connection;
    private Statement currentStatement;
    /**
     * Keyed by SQL text, result set type, concurrency and the tuned flag. It holds only non-select
     * statements and is emptied by close().
     */
    private Hashtable<String, PreparedStatement> preparedStatementCache = new Hashtable<String, PreparedStatement>();
    @Getter
    private boolean closed = false;

    private boolean shouldDropConnection = false;
    private boolean dropped = false;
    /**
     * Starts true, so the reset() inside allocate() does nothing on a fresh wrapper. allocate()
     * then sets it false, so the next reset() really clears warnings and turns autocommit off.
     */
    private boolean reset = true;
    private boolean allocated = false;
    @Getter
    @Setter
    private long connectionEnterPoolTime = -1L;
    @Getter
    @Setter
    private int connectionUsageCounter = 0;
    @Getter
    private int maxPreparedStmts;

    public HikariDBConnection(HikariConnectionAllocator allocator, Connection connection) throws SQLException {
        this.allocator = allocator;
        this.connection = connection;
        this.currentStatement = this.connection.createStatement();

        // Example: a config value of 50 gives 50 and a value of 0 disables caching. With -1, a
        // driver reporting 100 gives 99, one reporting 1 gives 0 and is raised to 1, and one
        // reporting 0 (no limit or unknown) gives -1 and becomes 256.
        int maxPreparedStatements = this.allocator.getMaxPreparedStatements();
        if (maxPreparedStatements < 0) {
            this.maxPreparedStmts = this.connection.getMetaData().getMaxStatements() - 1;
            if (this.maxPreparedStmts == 0) {
                this.maxPreparedStmts = 1;
            }
            if (this.maxPreparedStmts < 0) {
                this.maxPreparedStmts = 256;
            }
        } else {
            this.maxPreparedStmts = maxPreparedStatements;
        }

        connectionEnterPoolTime = System.currentTimeMillis();
    }

    public synchronized void allocate() throws SQLException {
        try {
            // Fails fast if the pooled connection is already closed, before any state is changed.
            closedCheck();
            reset();
        } catch (SQLException e) {
            handleException(e);
            // The wrapper is not yet allocated at this point, and release() acts only on allocated
            // connections, so only the drop() branch closes anything here.
            if (shouldDropConnection) {
                drop();
            } else {
                release();
            }
            throw e;
        }
        // Set only after the checks pass; a failure above leaves the connection unallocated, so
        // validate() rejects every later use.
        reset = false;
        allocated = true;
    }

    protected void resetCheck() throws SQLException {
        if (!reset) {
            throw new SQLException("DBConnection.reset() was not called after the previous operation completed");
        }
    }


    protected void allocatedCheck() throws SQLException {
        if (!allocated) {
            throw new SQLException("attempt to access connection which was released.");
        }
    }

    protected void closedCheck() throws SQLException {
        // closed is tested first because close() nulls the connection, so getConnection() is only
        // dereferenced while it is still set.
        if (closed || getConnection().isClosed()) {
            throw new SQLException("attempt to access a closed connection.");
        }
    }

    public void validate() throws SQLException {
        allocatedCheck();
        closedCheck();
    }

    /**
     * Runs only when the flag is false. Both steps are attempted even if the first fails, the
     * first failure is the one rethrown, and the flag is set true regardless.
     */
    public synchronized void reset() throws SQLException {
        SQLException savedException = null;
        if (!reset) {
            try {
                connection.clearWarnings();
            } catch (SQLException e) {
                savedException = e;
            }

            try {
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                if (savedException == null) {
                    savedException = e;
                }
            }

            reset = true;
            if (savedException != null) {
                throw savedException;
            }
        }
    }

    public synchronized PreparedStatement prepareStatement(String sql) throws SQLException {
        return this.prepareStatement(sql, -100, -100, false);
    }

    private synchronized PreparedStatement prepareStatement(String sql, int iResultSetType, int iResultSetConcurrency, boolean tuned) throws SQLException {
        PreparedStatement preparedStmt = null;
        // For example, prepareStatement("update t set a=?") yields "update t set
        // a?=+=+-100=+=+-100=+=+", with the -100 placeholders marking untuned calls, while tuned
        // calls with real type and concurrency get "tuned" appended, so the two never share a
        // cache entry.
        String mapKey = sql + "=+=+" + iResultSetType + "=+=+" + iResultSetConcurrency + "=+=+";
        if (tuned) {
            mapKey = mapKey + "tuned";
        }

        this.validate();
        // The test is only on leading text after trimming, so " SELECT ..." is not cached while a
        // statement starting with WITH is.
        boolean selectQuery = sql.trim().toLowerCase().startsWith("select");
        if (this.maxPreparedStmts > 0 && !selectQuery) {
            preparedStmt = this.preparedStatementCache.get(mapKey);
            // A hit returns the same object every caller got before, with its parameters cleared.
            // If a caller closed it, a new one is prepared and put under the same key.
            if (preparedStmt != null && !preparedStmt.isClosed()) {
                preparedStmt.clearParameters();
            } else {
                // The evicted entry is whichever key the Hashtable enumerates first, so the choice
                // of entry is arbitrary.
                if (this.preparedStatementCache.size() >= this.maxPreparedStmts) {
                    String key = this.preparedStatementCache.keys().nextElement();
                    this.preparedStatementCache.remove(key).close();
                }

                preparedStmt = this.prepareNewStatement(sql, iResultSetType, iResultSetConcurrency, tuned);
                this.preparedStatementCache.put(mapKey, preparedStmt);
            }
        } else {
            preparedStmt = this.prepareNewStatement(sql, iResultSetType, iResultSetConcurrency, tuned);
        }

        return preparedStmt;
    }

    private PreparedStatement prepareNewStatement(String sql, int iResultSetType, int iResultSetConcurrency, boolean tuned) throws SQLException {
        PreparedStatement preparedStmt;
        if (!tuned) {
            // Untuned statements use the logical database's result set settings only when both are
            // known, and otherwise fall back to the driver defaults.
            if (this.getResultSetType() == -1 || this.getResultSetConcurrency() == -1) {
                preparedStmt = this.connection.prepareStatement(sql);
            } else {
                preparedStmt = this.connection.prepareStatement(sql, this.getResultSetType(), this.getResultSetConcurrency());
            }
        } else {
            preparedStmt = this.connection.prepareStatement(sql, iResultSetType, iResultSetConcurrency);
        }

        return preparedStmt;
    }

    public synchronized PreparedStatement prepareStatement(String sql, int iResultSetType, int iResultSetConcurrency) throws SQLException {
        return this.prepareStatement(sql, iResultSetType, iResultSetConcurrency, true);
    }

    protected int getResultSetType() {
        int resultSetType;
        try {
            // The database is looked up again by name on every call, and an unknown name yields -1
            // rather than an exception.
            StandardLogicalDatabase database = (StandardLogicalDatabase) DODS.getDatabaseManager()
                    .findLogicalDatabase(getDatabaseName());
            resultSetType = database.getResultSetType();
        } catch (DatabaseManagerException e) {
            log.warn("Error unknown logical database. Using default value for 'resultSetType' parameter");
            resultSetType = -1;
        }

        return resultSetType;
    }

    protected int getResultSetConcurrency() {
        int resultSetConcurrency;
        try {
            StandardLogicalDatabase database = (StandardLogicalDatabase) DODS.getDatabaseManager()
                    .findLogicalDatabase(getDatabaseName());
            resultSetConcurrency = database.getResultSetConcurrency();
        } catch (DatabaseManagerException e) {
            log.warn("Error unknown logical database. Using default value for 'resultSetConcurrency' parameter");
            resultSetConcurrency = -1;
        }

        return resultSetConcurrency;
    }

    public synchronized CallableStatement prepareCall(String sql) throws SQLException {
        return connection.prepareCall(sql);
    }

    public synchronized ResultSet executeQuery(PreparedStatement preparedStatement, String message) throws SQLException {
        validate();
        return preparedStatement.executeQuery();
    }

    public synchronized ResultSet executeQuery(String sql) throws SQLException {
        validate();
        return currentStatement.executeQuery(sql);
    }

    public synchronized int executeUpdate(String sql) throws SQLException {
        validate();
        return currentStatement.executeUpdate(sql);
    }

    public int executeUpdate(PreparedStatement preparedStatement, String message) throws SQLException {
        validate();
        return preparedStatement.executeUpdate();
    }

    public synchronized boolean execute(String sql) throws SQLException {
        validate();
        return currentStatement.execute(sql);
    }

    /**
     * The first SQLWarning on the result set is thrown, since SQLWarning is an SQLException.
     */
    public void warningCheck(ResultSet resultSet) throws SQLException {
        SQLWarning warning = resultSet.getWarnings();
        if (warning != null) {
            throw warning;
        }
    }

    /**
     * A second call does nothing, because allocated is cleared first. If the connection is marked,
     * drop() closes it and sets dropped, so the allocator release below is skipped; otherwise
     * allocator.release() closes it.
     */
    public synchronized void release() {
        if (allocated) {
            allocated = false;

            // Drop the connection if it was marked for dropping, otherwise
            // return it to the allocator unless it has already been dropped.

            if (shouldDropConnection) {
                drop();
            }
            if (!dropped) {
                allocator.release(this);
            }
        }
    }

    /**
     * close() runs before allocator.drop(), whose own close() call then only repeats the flag
     * updates because closed is already true.
     */
    protected synchronized void drop() {
        if (!dropped) {
            close();
            allocator.drop(this);
            dropped = true;
        }
    }

    /**
     * Returns true only for the soft code. Any other code marks the connection, and the mark is
     * never cleared.
     */
    public synchronized boolean handleException(SQLException e) {
        boolean res = false;
        if (e.getErrorCode() == SOFT_EXCEPTION_CODE) {
            res = true;
        } else if (!shouldDropConnection) {
            shouldDropConnection = true;
        }
        return res;
    }

    public synchronized void close() {
        if (!closed) {
            boolean closeStmts = true;
            // Each cached statement is removed as it is closed, and the first close failure stops
            // the loop, leaving the remaining entries in the cache.
            for (Enumeration<String> e = preparedStatementCache.keys(); e
                    .hasMoreElements() && closeStmts; ) {
                String key = e.nextElement();
                try {
                    preparedStatementCache.remove(key).close();
                } catch (SQLException ex) {
                    closeStmts = false;
                }
            }
            // The shared Statement is closed only if every cached statement closed, but the JDBC
            // connection below is closed either way.
            if (closeStmts) {
                try {
                    if (currentStatement != null) {
                        currentStatement.close();
                    }
                } catch (Exception ex) {
                    closeStmts = false;
                }
                currentStatement = null;
            }

            // Close errors are swallowed so the wrapper always ends up marked closed.
            try {
                if (!connection.isClosed()) {
                    connection.close();
                }
            } catch (Exception ignored) {
            }
        }
        // Applied even when already closed, so after close() getConnection() returns null.
        closed = true;
        connection = null;
    }

    public void setAutoCommit(boolean on) throws SQLException {
        validate();
        // When the per-database setting disallows changing autocommit, the call is silently
        // ignored after validation.
        if (Common.isChangeAutocommitEnabled(getDatabaseName())) {
            connection.setAutoCommit(on);
        }
    }

    public void commit() throws SQLException {
        validate();
        connection.commit();
    }

    public void rollback() throws SQLException {
        validate();
        connection.rollback();
    }

    public int getGeneration() {
        return 1;
    }

    public void incrRequestCount() {
        allocator.incrementRequestCount();
    }

    public String getUrl() {
        return allocator.getConnectionUrl();
    }

    public String getUser() {
        return allocator.getUsername();
    }

    public boolean isMarkedForDrop() {
        return shouldDropConnection;
    }

    public String getDatabaseName() {
        return allocator.getDatabaseName();
    }

    public boolean isDroped() {
        return dropped;
    }
}
