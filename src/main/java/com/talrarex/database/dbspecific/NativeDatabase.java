package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationDatabaseConfig;
import com.valdador.pwfl.workflow.simulation.duplicated.Simulation;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.sql.Connection;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Pobiera "specyficzną implementację" w zależności od wybranej bazy danych.
 */
public abstract class NativeDatabase {
	public static Logger log = Logger.getLogger(NativeDatabase.class);
	private static final String ERROR_MSG = "Prawdopodobnie nie ma odpowiedniej klasy generuj\u0105cej natywne "
		+"zapytania do bazy danych: " + HibernateUtil.getDatabaseVendor().toString();
        
        private static NativeSql NATIVE_IMPLEMENTATION;
        
	private static String SHARK_OBJECT_ID_COLUMN_NAME;
	private static String SHARK_OBJECT_VERSION_COLUMN_NAME;
        private static String DATABASE_NAME;
        
	static {
		// In simulation, H2 replaces the vendor class, and the simulation id is used as the
		// database name.
		if (SimulationUtils.isInSimulation()) {
			NATIVE_IMPLEMENTATION = new H2();
			SHARK_OBJECT_ID_COLUMN_NAME = SimulationDatabaseConfig.SHARK_OBJECT_ID_COLUMN;
			SHARK_OBJECT_VERSION_COLUMN_NAME = SimulationDatabaseConfig.SHARK_OBJECT_VERSION_COLUMN;
                        DATABASE_NAME = Simulation.getInstance().getId();
		} else {
			try {
				// The class is found by name: the vendor's toString must equal a class name in
				// this package, for example MicrosoftSQLServer. Loading it also runs that class's
				// static setup.
				final Class<?> nativeClass = Class.forName(
						NativeDatabase.class.getPackage().getName() + "." + HibernateUtil.getDatabaseVendor().toString());
				NATIVE_IMPLEMENTATION = NativeSql.class.cast(nativeClass.newInstance());
				SHARK_OBJECT_ID_COLUMN_NAME = Shark.getInstance().getProperties().
						getProperty("DatabaseManager.ObjectIdColumnName", "oid");
				SHARK_OBJECT_VERSION_COLUMN_NAME = Shark.getInstance().getProperties().
						getProperty("DatabaseManager.VersionColumnName", "version");
				String databaseName = Shark.getInstance().getProperties()
						.getProperty("DatabaseManager.DB.DatabaseName");
				// The configured property takes precedence. Only when it is blank is the name
				// parsed from the JDBC URL of a short-lived connection.
				if (StringUtils.isBlank(databaseName)) {
					final Connection connection = DBUtils.connectToDB();
					final String connectionUrl;
					try {
						connectionUrl = connection.getMetaData().getURL();
					} finally {
						DBUtils.closeConnection(connection);
					}
					databaseName = NATIVE_IMPLEMENTATION.getDatabaseName(connectionUrl);
					if (StringUtils.isBlank(databaseName)) {
						throw new IllegalStateException("Could not read database name from connection URL ["
								+ connectionUrl + "] and property [DatabaseManager.DB.DatabaseName] in configuration file is missing");
					}
				}
				DATABASE_NAME = databaseName;
				log.info("Connected to database: " + DATABASE_NAME);
			} catch (final Throwable t) {
				log.error(t.getMessage(), t);
				// Any failure, including a missing vendor class, makes NativeDatabase itself fail
				// to load.
				throw new Error(ERROR_MSG, t);
			}
		}
	}
	
	public static NativeSql getImplementation() {
		return NATIVE_IMPLEMENTATION;
	}

	public static String getQueryString(final Object theObject) {
		if (theObject instanceof String) {
			// Strings are quoted with single quotes doubled. Dates use the minute-precision
			// format. Booleans use the dialect. Everything else goes through String.valueOf, so
			// null becomes the text null.
			return "'" + StringUtils.replace(theObject.toString(), "'", "''") + "'";
		} else if (theObject instanceof Date) {
			return getImplementation().getTimestampQueryPart((Date) theObject);
		} else if (theObject instanceof Boolean) {
			return HibernateUtil.getDialect().toBooleanValueString((Boolean) theObject);
		} else {
			return String.valueOf(theObject);
		}
	}
	
	/**
	 * Metoda zwraca nazwę kolumny przechowującej identyfikator obiektu w tabelach Shark-a.
	 * 
	 * @return Nazwa kolumny identyfikatora obiektów
	 */
	public static String getSharkObjectIdColumnName() {
		return SHARK_OBJECT_ID_COLUMN_NAME;
	}
	
	/**
	 * Metoda zwraca identyfikator nazwy kolumny przechowującej numer wersji obiektu w bazie.
	 * 
	 * @return Identyfikator nazwy kolumny przechowującej numer wersji.
	 */
	public static String getSharkObjectVersionColumnName() {
		return SHARK_OBJECT_VERSION_COLUMN_NAME;
	}
        
	/**
	 * Metoda zwraca nazwę bazy danych. Nazwa bazy danych jest pozyskiwana z konfiguracji Shark-a, gdy istnieje w pliku jako property.
         * W przeciwnym przypadku jest pozyskiwana bezpośrednio z połączenia. Jeżeli nie uda się jej tym razem pobrać, wyrzucany jest
         * błąd. Dla symulacji będzie zwrócony identyfikator symulacji.
	 * 
	 * @return Nazwa bazy danych
	 */
	public static String getDatabaseName() {
		return DATABASE_NAME;
	}
}
