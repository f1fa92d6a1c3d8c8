/*
 * Picks one connection pool when it is built and then passes each ConnectionAllocator method
 * straight through to it. If SharkDataSourceConfig reports it is bound, a
 * HikariConnectionAllocator is created; otherwise StandardConnectionAllocator is used, with both
 * given the same logical database and config.
 */
package com.valdador.pwfl.database.dods;

import com.lutris.appserver.server.sql.ConnectionAllocator;
import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.appserver.server.sql.LogicalDatabase;
import com.lutris.appserver.server.sql.standard.StandardConnectionAllocator;
import com.lutris.util.Config;
import com.lutris.util.ConfigException;

import java.sql.SQLException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionAllocatorWrapper implements ConnectionAllocator {

    private static final Logger log = LoggerFactory.getLogger(ConnectionAllocatorWrapper.class);

    /**
     * The delegate is assigned only in the constructor, so every method works on the allocator
     * chosen there.
     */
    private ConnectionAllocator connectionAllocator;

    public ConnectionAllocatorWrapper(LogicalDatabase logicalDatabase, Config connectionConfig) throws ConfigException {
        // The check runs once at construction, so binding the config later does not change this
        // instance.
        if (SharkDataSourceConfig.isBound()) {
            log.info("Instantiating HikariConnectionAllocator for Shark connection pool");
            connectionAllocator = new HikariConnectionAllocator(logicalDatabase, connectionConfig);
        } else {
            log.info("Instantiating StandardConnectionAllocator for Shark connection pool");
            connectionAllocator = new StandardConnectionAllocator(logicalDatabase, connectionConfig);
        }
    }

    /**
     * Allocation, release and drop do no bookkeeping here, so the counts reported below come only
     * from the delegate's own tracking.
     */
    @Override
    public DBConnection allocate() throws SQLException {
        return connectionAllocator.allocate();
    }

    @Override
    public void release(final DBConnection dbConnection) {
        connectionAllocator.release(dbConnection);
    }

    @Override
    public void drop(final DBConnection dbConnection) {
        connectionAllocator.drop(dbConnection);
    }

    @Override
    public void dropAllNow() {
        connectionAllocator.dropAllNow();
    }

    @Override
    public int getActiveCount() {
        return connectionAllocator.getActiveCount();
    }

    @Override
    public int getMaxCount() {
        return connectionAllocator.getMaxCount();
    }

    @Override
    public Date getMaxCountDate() {
        return connectionAllocator.getMaxCountDate();
    }

    /**
     * Resetting on the delegate changes what getMaxCount and getMaxCountDate return afterwards.
     */
    @Override
    public void resetMaxCount() {
        connectionAllocator.resetMaxCount();
    }

    @Override
    public long getRequestCount() {
        return connectionAllocator.getRequestCount();
    }

    @Override
    public String getDatabaseName() {
        return connectionAllocator.getDatabaseName();
    }

}
