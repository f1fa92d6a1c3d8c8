/*
 * Builds SQL that returns a row of 1 when the named column exists in the catalog view
 * user_tab_columns.
 */
package com.valdador.pwfl.database.internal;

import com.valdador.pwfl.database.NativeSqlBuilder;

public class NativeDB2 implements NativeSqlBuilder {

	public String doesColumnExistQuery(String tableName, String columnName) {
		// A null table or column name throws NullPointerException here, before any text is
		// appended.
		StringBuilder query = new StringBuilder(98 + tableName.length() + columnName.length());
		query.append("SELECT 1 FROM user_tab_columns WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("') AND upper(column_name)=upper('");
		query.append(columnName);
		query.append("')");
		return query.toString();
	}
}
