// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.dods;

import com.lutris.appserver.server.sql.DatabaseManager;

/** Holds the persistence layer's database manager. */
public class DODS {

	private static DatabaseManager databaseManager;

	public static DatabaseManager getDatabaseManager() {
		if (databaseManager == null) {
			throw new IllegalStateException("The persistence layer is not started (engine not configured)");
		}
		return databaseManager;
	}

	public static void setDatabaseManager(DatabaseManager dm) {
		databaseManager = dm;
	}

	public static boolean isStarted() {
		return databaseManager != null;
	}
}
