// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.dods;

import java.util.Properties;

/** Settings of the persistence layer (DatabaseManager.* keys of the engine configuration). */
public class Common {

	private static Properties properties = new Properties();

	public static void setProperties(Properties props) {
		properties = props == null ? new Properties() : props;
	}

	/** A per-database-type setting: DatabaseManager.DB.{dbType}.{key}, else DatabaseManager.{key}. */
	public static String getDodsConfProperty(String key, String dbType) {
		String v = properties.getProperty("DatabaseManager.DB." + dbType + "." + key);
		return v != null ? v : properties.getProperty("DatabaseManager." + key);
	}

	/** Whether connections of the database may switch auto-commit (default yes). */
	public static boolean isChangeAutocommitEnabled(String dbName) {
		String v = properties.getProperty("DatabaseManager.DB." + dbName + ".ChangeAutocommitEnabled");
		return v == null || Boolean.parseBoolean(v.trim());
	}
}
