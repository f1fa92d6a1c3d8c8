/*
 * Supplies the Shark engine's Hibernate plumbing: a connection pool, a dialect, session factories,
 * transactions, and allocation of object ids and counters. `configure` must run first, because it
 * fills the `dataSource` and `dialect` fields that `buildSessionFactory` injects. It takes the
 * pool either from the running simulation or by building a Hikari pool from
 * `SharkDataSourceConfig`. `buildSessionFactory` then loads a per-database Hibernate config file
 * and overrides its data source and dialect. Object ids and the two XPDL data counters are
 * delegated to DODS, and their failures are wrapped in Shark's allocator exceptions.
 */
package com.valdador.pwfl.database.shark.hibernate;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.dods.SharkDataSourceConfig;
import com.valdador.pwfl.workflow.simulation.duplicated.Simulation;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Properties;

import javax.sql.DataSource;

import lombok.Lombok;
import lombok.extern.slf4j.Slf4j;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateConfigBundle;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateDatabaseManager;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateTransaction;
import org.enhydra.shark.plusworkflow.databasemanager.oid.CounterAllocatorException;
import org.enhydra.shark.plusworkflow.databasemanager.oid.ObjectIdAllocatorException;
import org.enhydra.shark.utilities.dods.DODSUtilities;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.dialect.internal.StandardDialectResolver;
import org.hibernate.engine.jdbc.dialect.spi.DatabaseMetaDataDialectResolutionInfoAdapter;

@Slf4j
public class PlusWorkflowSharkHibernateDatabaseManager implements HibernateDatabaseManager {

    /**
     * Holds either the simulation's data source or a pool created here, so it only has a value
     * after `configure`.
     */
    private HikariDataSource dataSource;
    private Dialect dialect;

    public void configure(CallbackUtilities callbackUtilities) throws RootException {
        if (SimulationUtils.isInSimulation()) {
            this.dataSource = Simulation.getInstance().getDataSource();
            this.dialect = resolveDialect();
        } else {
            // The pool size comes from the Shark property with a default of 90, not from
            // `DatabaseConfig.Pool`, and a non-numeric value makes `Integer.parseInt` throw.
            String rawMaxPoolSize = callbackUtilities.getProperty("DatabaseManager.DB.sharkdb.Connection.MaxPoolSize", "90");
            int maxPoolSize = Integer.parseInt(rawMaxPoolSize);
            this.dataSource = createDataSourceToSystem(maxPoolSize);
            // The dialect is resolved after the pool exists, because resolution borrows a
            // connection from it.
            this.dialect = resolveDialect();
            log.info("Shark MaxPoolSize: {}", maxPoolSize);
        }
    }

    @Override
    public HikariDataSource getHikariDataSource() {
        return this.dataSource;
    }

    /**
     * Uses the pool created in `configure`; calling it earlier passes a null data source.
     */
    public SessionFactory buildSessionFactory(HibernateConfigBundle configBundle) throws RootException {
        return buildSessionFactory(configBundle, getHikariDataSource());
    }

    @Override
    public SessionFactory buildSessionFactory(HibernateConfigBundle configBundle, DataSource dataSource) throws RootException {
        BootstrapServiceRegistryBuilder bootstrapServiceRegistryBuilder = new BootstrapServiceRegistryBuilder();

        if (SimulationUtils.isInSimulation()) {
            // In simulation, this class's class loader is applied to the bootstrap registry for
            // Hibernate's class and resource lookup.
            bootstrapServiceRegistryBuilder.applyClassLoader(getClass().getClassLoader());
        }

        Configuration configuration = new Configuration(bootstrapServiceRegistryBuilder.build());

        if (SimulationUtils.isInSimulation()) {
            configuration.configure(configBundle.getH2ConfigPath());
        } else {
            // Only PostgreSQL, Oracle and MSSQL have config files; any other type, including the
            // DB2 variants handled in `SharkDatabaseProperties`, ends in `RootException`.
            DatabaseType databaseType = SharkDataSourceConfig.getDatabaseConfig().getConnection().getType();
            switch (databaseType) {
                case PostgreSQL:
                    configuration.configure(configBundle.getPostgresConfigPath());
                    break;
                case Oracle:
                    configuration.configure(configBundle.getOracleConfigPath());
                    break;
                case MSSQL:
                    configuration.configure(configBundle.getMssqlConfigPath());
                    break;
                default:
                    throw new RootException("Failed to build session factory due to unknown database: " + databaseType);
            }
        }

        Properties properties = configuration.getProperties();
        // These are put after `configure` loaded the file, so the passed data source and the
        // resolved dialect replace any set in the config file.
        properties.put(Environment.DATASOURCE, dataSource);
        properties.put(Environment.DIALECT, dialect);

        return configuration.buildSessionFactory();
    }

    public HibernateTransaction createHibernateTransaction(SessionFactory sessionFactory) throws TransactionException {
        Session session;

        try {
            session = sessionFactory.openSession();
        } catch (Exception e) {
            throw new TransactionException("Failed to create hibernate shark session", e);
        }

        // If `beginTransaction` fails, the session is closed so it does not stay open. If closing
        // also fails, the thrown exception has the closing failure as cause and the original begin
        // failure attached as suppressed.
        try {
            Transaction transaction = session.beginTransaction();
            return new HibernateTransaction(session, transaction);
        } catch (Exception e) {
            try {
                if (session.isOpen()) {
                    session.close();
                }
            } catch (Exception sessionClosingException) {
                TransactionException suppressingException = new TransactionException("Could not close session after failing to create hibernate shark transaction", sessionClosingException);
                suppressingException.addSuppressed(e);
                throw suppressingException;
            }
            throw new TransactionException("Failed to create hibernate shark transaction", e);
        }
    }

    public BigDecimal allocateObjectId() throws ObjectIdAllocatorException {
        try {
            // Any failure from the DODS manager, including a null manager, is rethrown as
            // `ObjectIdAllocatorException` with the cause kept.
            return DODS.getDatabaseManager().allocateObjectId().toBigDecimal();
        } catch (Exception e) {
            throw new ObjectIdAllocatorException("Failed to generate object id", e);
        }
    }

    public BigDecimal allocateNextXpdlDataCnt() throws CounterAllocatorException {
        return allocateNextCounter("_xpdldata_");
    }

    public BigDecimal allocateNextXpdlHistoryDataCnt() throws CounterAllocatorException {
        return allocateNextCounter("_xpdlhistorydata_");
    }

    /**
     * Each counter name selects an independent DODS counter, so the data and history data counters
     * advance separately.
     */
    private BigDecimal allocateNextCounter(String counterName) throws CounterAllocatorException {
        try {
            return DODSUtilities.getNext(counterName);
        } catch (Exception e) {
            throw new CounterAllocatorException(String.format("Failed to generate next counter for name %s", counterName), e);
        }
    }

    private Dialect resolveDialect() {
        // try-with-resources returns the borrowed connection to the pool once the metadata has
        // been read.
        try (Connection connection = this.dataSource.getConnection()) {
            Dialect dialect = new StandardDialectResolver().resolveDialect(new DatabaseMetaDataDialectResolutionInfoAdapter(connection.getMetaData()));
            log.info("Using hibernate dialect in shark {}", dialect);
            return dialect;
        } catch (Throwable e) {
            // Rethrows checked exceptions without declaring them, so `configure` can fail with an
            // undeclared `SQLException`.
            throw Lombok.sneakyThrow(e);
        }
    }

    private HikariDataSource createDataSourceToSystem(int maxPoolSize) {
        DatabaseConfig databaseConfig = SharkDataSourceConfig.getDatabaseConfig();

        HikariConfig hikariConfig = new HikariConfig();
        DatabaseConfig.Connection connectionConfig = databaseConfig.connection();
        hikariConfig.setDriverClassName(connectionConfig.getType().driverClassName());
        hikariConfig.setUsername(connectionConfig.getUsername());
        hikariConfig.setPassword(connectionConfig.getPassword());
        hikariConfig.setJdbcUrl(connectionConfig.getConnectionUrl());

        DatabaseConfig.Pool poolConfig = databaseConfig.pool();
        // The timeout and leak threshold are narrowed with `intValue()` and passed to Hikari as
        // milliseconds; minimum idle and init SQL come straight from the pool config.
        hikariConfig.setConnectionTimeout(poolConfig.getConnectionTimeout().intValue());
        hikariConfig.setMaximumPoolSize(maxPoolSize);
        hikariConfig.setMinimumIdle(poolConfig.getIdle());
        hikariConfig.setConnectionInitSql(poolConfig.getConnectionInitSql());
        hikariConfig.setPoolName("PlusWorkflow Shark Pool");
        hikariConfig.setLeakDetectionThreshold(poolConfig.getLeakDetectionThreshold().intValue());

        return new HikariDataSource(hikariConfig);
    }

}
