/*
 * Narrows the DB2 column check to the QSYS2.COLUMNS catalog and to one schema, so tables with the
 * same name in other schemas do not match.
 */
package com.valdador.pwfl.database.internal;

import com.talrarex.database.dbspecific.NativeDatabase;

public class NativeDB2AS400 extends NativeDB2 {

	@Override
	public String doesColumnExistQuery(String tableName, String columnName) {
		StringBuilder query = new StringBuilder(98 + tableName.length() + columnName.length());
		query.append("SELECT 1 FROM QSYS2.COLUMNS WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("') AND upper(column_name)=upper('");
		query.append(columnName);
		query.append("') AND upper(table_schema)=upper('");
		// The schema filter uses whatever name NativeDatabase reports at call time, compared
		// case-insensitively.
		query.append(NativeDatabase.getDatabaseName());
		query.append("')");
		return query.toString();
	}
}
