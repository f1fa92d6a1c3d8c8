/*
 * Prepares the Shark workflow engine for a simulation by running an H2 creation script on the
 * simulation's data source. It then loads default engine properties, overrides the database,
 * directory, manager and pool settings from the simulation config, and hands them to
 * Shark.configure. The data source and config both come from the Simulation given to the
 * constructor, so initialize relies on that Simulation already holding a working data source.
 */
package com.valdador.pwfl.workflow.simulation.duplicated;

import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationDatabaseConfig;
import com.valdador.pwfl.workflow.simulation.duplicated.exception.SimulationException;
import com.valdador.pwfl.workflow.simulation.duplicated.shark.SimulationAssignmentManager;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import lombok.SneakyThrows;

import org.enhydra.shark.Shark;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.jdbc.datasource.init.ScriptUtils;

public class SharkInitializer {

	static {
		// Runs the simulation check once, when the class is first initialized, before any instance
		// can be built.
		SimulationUtils.assertIsInSimulation();
	}

	private final Simulation simulation;

	public SharkInitializer(Simulation simulation) {
		this.simulation = simulation;
	}

	/**
	 * Initializes shark - prepares tables in database and then configures Shark
	 * with proper config
	 */
	public void initialize() {
		// The schema is created before Shark is configured, so the tables exist when the engine is
		// set up; the H2 command runs last.
		setupDatabase();
		setupShark();

		// H2 command that lets KEY and VALUE be used as plain identifiers; it runs on a connection
		// borrowed from the pool.
		String nonKeywordsCommand = "SET NON_KEYWORDS KEY, VALUE";
		try (Connection connection = simulation.getDataSource().getConnection(); 
				Statement statement = connection.createStatement()) {
			statement.execute(nonKeywordsCommand);
		} catch (SQLException e) {
			throw new SimulationException(String.format("Failed to execute [%s] command on H2 database", nonKeywordsCommand), e);
		}
	}

	/**
	 * Creates and initializes database that will be used during simulation
	 */
	private void setupDatabase() {
		// Resolved through this class's class loader; a missing script fails before any connection
		// is opened.
		URL initSqlResource = getClass().getClassLoader().getResource("shark-simulation/init-sql/create_db_h2.sql");
		if (initSqlResource == null) {
			throw new SimulationException("Could not find database initialization script");
		}

		try (Connection connection = simulation.getDataSource().getConnection()) {
			// Runs each statement of the script on one connection; only SQLException is wrapped
			// here, while ScriptUtils failures are unchecked and pass through as they are.
			ScriptUtils.executeSqlScript(connection, new UrlResource(initSqlResource));
		} catch (SQLException e) {
			throw new SimulationException("Could not open connection to shark simulation database", e);
		}
	}

	/**
	 * Setup Shark configuration for slightly modified Shark...
	 */
	@SneakyThrows
	private void setupShark() {
		// Starts from the defaults on the classpath; SneakyThrows lets an IOException from loading
		// escape unchecked.
		Properties sharkConf = PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf");

		// The set helper removes a key when its value is null, so dbName is always dropped and any
		// null config value also removes the file's default.
		final SimulationDatabaseConfig databaseConfig = simulation.getConfig().getDatabaseConfig();
		set(sharkConf, "DatabaseManager.DB.sharkdb.JdbcDriver", databaseConfig.getDriverName());
		set(sharkConf, "DatabaseManager.DB.sharkdb.Connection.Url", databaseConfig.getJdbcUrl());
		set(sharkConf, "DatabaseManager.DB.sharkdb.dbName", null);
		set(sharkConf, "DatabaseManager.DB.DatabaseName", databaseConfig.getDatabaseName());
		set(sharkConf, "DatabaseManager.ObjectIdColumnName", SimulationDatabaseConfig.SHARK_OBJECT_ID_COLUMN);
		set(sharkConf, "DatabaseManager.VersionColumnName", SimulationDatabaseConfig.SHARK_OBJECT_VERSION_COLUMN);
		set(sharkConf, "DatabaseManager.DB.sharkdb.Connection.User", databaseConfig.getUsername());
		set(sharkConf, "DatabaseManager.DB.sharkdb.Connection.Password", databaseConfig.getPassword());
		// With base path /sim, RootDirectoryPath becomes /sim/config.
		overwriteSharkRootDirProp(sharkConf);

		// The XPDL repository lives under the simulation base path, e.g. /sim/XPDL.
		final File externalPackagesRepositoryFile = simulation.getConfig().getBasePath().resolve("XPDL").toFile();
		// XpdlPackageManager requires the repository folder to exist.
		externalPackagesRepositoryFile.mkdirs();
		sharkConf.put("EXTERNAL_PACKAGES_REPOSITORY", externalPackagesRepositoryFile.getAbsolutePath());
		// Swaps in simulation-specific assignment and event audit managers by class name.
		sharkConf.put("AssignmentManagerClassName", SimulationAssignmentManager.class.getName());
		sharkConf.put("EventAuditManagerClassName",
				"com.valdador.pwfl.workflow.simulation.duplicated.shark.SimulationEmailNotificationManager");
		// These fixed values override whatever the loaded defaults hold for pool size and
		// transaction counts.
		sharkConf.put("DatabaseManager.DB.sharkdb.Connection.MaxPoolSize", "6");
		
		sharkConf.put("DODSExtendedUserTransactionFactory.maxTransactionCount", "2");
		sharkConf.put("DODSExtendedTransactionFactory.maxTransactionCount", "2");

		// Must come last, because Shark reads the finished property set here.
		Shark.configure(sharkConf);
	}

	/**
	 * Sets the property, or removes it when the value is null so no stale default survives.
	 */
	private static void set(Properties props, String name, String value) {
        if (value != null) {
             props.setProperty(name, value);   
        } else {
            props.remove(name);
        }
	}

	/**
	 *  Overrides RootDirectoryPath props by the simulation config directory path.
	 *
	 * @param sharkProperties Shark properties
	 */
	private void overwriteSharkRootDirProp(Properties sharkProperties) {
		// Only the parent directory is used, so the file itself need not exist.
		final File sharkConf = simulation.getConfig().getBasePath().resolve("config").resolve("PlusWorkflow.conf").toFile();
		try {
			// The canonical path resolves links and dot segments; if that throws, the absolute
			// path is used instead, and both give /sim/config when no links are involved.
			sharkProperties.put("RootDirectoryPath", sharkConf.getParentFile().getCanonicalPath());
		} catch (Exception ex) {
			sharkProperties.put("RootDirectoryPath", sharkConf.getParentFile().getAbsolutePath());
		}
	}

}
