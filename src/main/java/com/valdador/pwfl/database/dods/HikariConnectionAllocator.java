/*
 * Hands the DODS/Shark database layer connections borrowed from a shared Hikari data source, which
 * is taken from the engine's Hibernate database manager rather than created here. Each allocate()
 * wraps one borrowed JDBC connection in a fresh HikariDBConnection. Releasing or dropping that
 * wrapper closes it, and closing is what gives the underlying connection back to the pool. The URL
 * and user it reports come from the simulation config while simulation mode is on, and otherwise
 * from SharkDataSourceConfig, which must already be bound or construction fails its state check.
 * Pool figures are read from Hikari's MXBean, and a request counter is shared by every connection
 * this allocator hands out.
 */
package com.valdador.pwfl.database.dods;

import com.lutris.appserver.server.sql.ConnectionAllocator;
import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.appserver.server.sql.LogicalDatabase;
import com.lutris.util.Config;
import com.lutris.util.ConfigException;
import com.lutris.util.KeywordValueException;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationDatabaseConfig;
import com.valdador.pwfl.workflow.simulation.duplicated.Simulation;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.SharkEngineManager;

/**
 * {@link ConnectionAllocator} przydzielający połączenia z puli {@link HikariDataSource}.
 * <p>Adres i użytkownik bazy pobierane są:
 * <ul>
 * <li>z konfiguracji standardowej {@link SharkDataSourceConfig#getDatabaseConfig()}</li>
 * <li>z konfiguracji symulacji, gdy działa tryb symulacji</li>
 * </ul>
 * </p>
 */
@Slf4j
public class HikariConnectionAllocator implements ConnectionAllocator {

    /**
     * Supplies the name used in the config error message and by getDatabaseName(), which each
     * HikariDBConnection uses to look up result set settings and the autocommit rule.
     */
    private LogicalDatabase logicalDatabase;
    private HikariDataSource dataSource;
    private HikariPoolMXBean pool;
    /**
     * Chosen once in the constructor, so the reported URL and user do not follow a later change of
     * simulation mode.
     */
    private DatabaseAccessor databaseConfig;

    /**
     * Read by every HikariDBConnection constructor to size its prepared statement cache.
     */
    @Getter(value = AccessLevel.PACKAGE)
    private final int maxPreparedStatements;

    /**
     * Shared by all connections from this allocator and raised only through
     * incrementRequestCount().
     */
    private long requestCount = 0;

    public HikariConnectionAllocator(LogicalDatabase logicalDatabase, Config conConfig) throws ConfigException {
        this.logicalDatabase = logicalDatabase;
        try {
            if (SimulationUtils.isInSimulation()) {
                SimulationDatabaseConfig simulationDatabaseConfig = Simulation.getInstance().getConfig().getDatabaseConfig();
                databaseConfig = new SimulationDatabaseAccessor(simulationDatabaseConfig);
            } else {
                databaseConfig = new StandardDatabaseAccessor(SharkDataSourceConfig.getDatabaseConfig());
            }
            // The pool is shared, so the counts reported below cover all of its users and not just
            // this allocator's connections.
            dataSource = SharkEngineManager.getInstance().getHibernateDatabaseManager().getHikariDataSource();
            pool = dataSource.getHikariPoolMXBean();

            // -1 is returned when the key is absent, and any negative value makes each connection
            // derive its cache limit from the JDBC driver instead.
            maxPreparedStatements = conConfig.getInt("MaxPreparedStatements", -1);
            log.info("Shark MaxPreparedStatements: {}", maxPreparedStatements);
        } catch (KeywordValueException e) {
            // A malformed value for the key surfaces from getInt as KeywordValueException and is
            // reported as a bad Connection section for this logical database.
            throw new ConfigException("Bad DatabaseManager.DB." + logicalDatabase.getName() + ".Connection section defined in config file.");
        }
    }

    @Override
    public DBConnection allocate() throws SQLException {
        Connection connection = dataSource.getConnection();     // @see HikariDataSource::getConnection
        HikariDBConnection dbConnection;
        try {
            dbConnection = new HikariDBConnection(this, connection);
        } catch (SQLException e) {
            try {
                connection.close();
            } catch (SQLException closeException) {
                e.addSuppressed(closeException);
            }
            throw e;
        }
        // Set on every new wrapper before allocate(), because each allocation builds a new
        // HikariDBConnection instead of reusing one.
        dbConnection.setConnectionUsageCounter(Integer.MAX_VALUE);
        dbConnection.allocate();
        return dbConnection;
    }

    @Override
    public void release(DBConnection con) {
        returnToHikariPool(con);
    }

    @Override
    public void drop(DBConnection con) {
        returnToHikariPool(con);
    }

    /**
     * Both release() and drop() end here, and a null argument is ignored.
     */
    private void returnToHikariPool(DBConnection con) {
        if (con == null) {
            return;
        }
        con.close();
    }

    @Override
    public void dropAllNow() {
        // This closes the shared Hikari data source itself, not only the connections this
        // allocator handed out.
        dataSource.close();
    }

    @Override
    public int getActiveCount() {
        return pool.getActiveConnections();
    }

    @Override
    public int getMaxCount() {
        // Reports the pool's current total connections, idle plus active.
        return pool.getTotalConnections();
    }

    @Override
    public Date getMaxCountDate() {
        // Returns the time of the call, a new value each time.
        return new Date();
    }

    @Override
    public void resetMaxCount() {

    }

    @Override
    public long getRequestCount() {
        return requestCount;
    }

    /**
     * The shared data source is owned by the Hibernate database manager, so it is not closed on
     * garbage collection.
     */
    @Override
    protected void finalize() {
    }

    void incrementRequestCount() {
        requestCount++;
    }

    public String getDatabaseName() {
        return logicalDatabase.getName();
    }

    public String getConnectionUrl() {
        return databaseConfig.getConnectionUrl();
    }

    public String getUsername() {
        return databaseConfig.getUsername();
    }


    // ------------------------------------------------------------------------------------------------------------
    // Database config accessors
    // ------------------------------------------------------------------------------------------------------------

    private interface DatabaseAccessor {

        String getConnectionUrl();

        String getUsername();
    }

    @AllArgsConstructor
    private static class StandardDatabaseAccessor implements DatabaseAccessor {

        private final DatabaseConfig databaseConfig;

        @Override
        public String getConnectionUrl() {
            return databaseConfig.connection().getConnectionUrl();
        }

        @Override
        public String getUsername() {
            return databaseConfig.connection().getUsername();
        }
    }

    @AllArgsConstructor
    private static class SimulationDatabaseAccessor implements DatabaseAccessor {

        private final SimulationDatabaseConfig databaseConfig;

        @Override
        public String getConnectionUrl() {
            return databaseConfig.getJdbcUrl();
        }

        @Override
        public String getUsername() {
            return databaseConfig.getUsername();
        }
    }
}
