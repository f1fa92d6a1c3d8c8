/*
 * Builds database-specific native SQL that tests whether a table column exists.
 */
package com.valdador.pwfl.database;

public interface NativeSqlBuilder {

	String doesColumnExistQuery(String tableName, String columnName);
	
}
