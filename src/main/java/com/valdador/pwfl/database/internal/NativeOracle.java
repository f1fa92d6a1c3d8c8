/*
 * Builds the Oracle column check against user_tab_columns, which lists only the connected user's
 * own tables.
 */
package com.valdador.pwfl.database.internal;

import com.valdador.pwfl.database.NativeSqlBuilder;

public class NativeOracle implements NativeSqlBuilder {

	public String doesColumnExistQuery(String tableName, String columnName) {
		// The capacity is only a starting size; StringBuilder grows if long names push the text
		// past it.
		StringBuilder query = new StringBuilder(98 + tableName.length() + columnName.length());
		query.append("SELECT 1 FROM user_tab_columns WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("') AND upper(column_name)=upper('");
		query.append(columnName);
		query.append("')");
		return query.toString();
	}
}
