/*
 * Like the other Oracle builder but reads ALL_TAB_COLUMNS, so a column in any table that view
 * lists can match.
 */
package com.valdador.pwfl.database.internal;

import com.valdador.pwfl.database.NativeSqlBuilder;

public class NativeOracleSql implements NativeSqlBuilder {

	@Override
	public String doesColumnExistQuery(String tableName, String columnName) {
		StringBuilder query = new StringBuilder(108 + tableName.length() + columnName.length());
		query.append("SELECT 1 FROM ALL_TAB_COLUMNS WHERE upper(TABLE_NAME)=upper('");
		query.append(tableName);
		// No owner filter is added, so a matching column in any listed schema returns a row.
		query.append("') AND upper(COLUMN_NAME)=upper('");
		query.append(columnName);
		query.append("')");
		return query.toString();
	}
}
