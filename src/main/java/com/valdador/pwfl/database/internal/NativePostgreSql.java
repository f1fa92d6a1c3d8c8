/*
 * Builds a PostgreSQL column-existence query over information_schema.columns, ignoring case on
 * both names and applying no schema filter.
 */
package com.valdador.pwfl.database.internal;

import com.valdador.pwfl.database.NativeSqlBuilder;

public class NativePostgreSql implements NativeSqlBuilder {

	@Override
	public String doesColumnExistQuery(String tableName, String columnName) {
		StringBuilder query = new StringBuilder(108 + tableName.length() + columnName.length());
		query.append("SELECT 1 FROM information_schema.columns WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("') AND upper(column_name)=upper('");
		query.append(columnName);
		// This closes the upper call opened for the column name, and with it the whole condition.
		query.append("')");
		return query.toString();
	}
}
