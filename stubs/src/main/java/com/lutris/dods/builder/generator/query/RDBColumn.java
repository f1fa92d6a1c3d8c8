// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.dods.builder.generator.query;

/** A column of a table. */
public class RDBColumn {

	private final String tableName;
	private final String columnName;

	public RDBColumn(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}
}
