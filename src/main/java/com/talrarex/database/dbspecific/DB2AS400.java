/*
 * Builds DB2 for IBM i SQL text for the native-SQL operations declared by NativeSql: catalog
 * existence checks, sequence DDL and reads, index and documents-class table creation, date and
 * number conversions, and fragments for advanced search. No method here executes SQL; each returns
 * a string, an array of statements or a constant. Catalog lookups read QSYS2 views and limit them
 * to the schema from NativeDatabase.getDatabaseName(), and column types come from the Hibernate
 * dialect through HibernateUtil. Arguments are concatenated into the SQL as given, so callers must
 * pass plain identifiers or literals.
 */
package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.HibernateUtil;

import java.sql.Connection;
import java.sql.SQLWarning;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.hibernate.dialect.DB2400Dialect;

public class DB2AS400 extends AbstractNativeSql implements NativeSql {

	/**
	 * Builds a BEFORE INSERT trigger that fills a null column from the sequence's NEXTVAL; for
	 * table T, column C and sequence S the trigger is named trig_T_C and selects S.NEXTVAL from
	 * SYSIBM.SYSDUMMY1.
	 */
	private static String getCreateTriggerForValueAutoGenerateQuery(String tableName, String columnName,
			String sequenceName) {
		StringBuilder createTriggerQuery = new StringBuilder(151 + 2 * tableName.length() + 3 * columnName.length()
				+ sequenceName.length());
		createTriggerQuery.append("CREATE OR REPLACE TRIGGER trig_");
		createTriggerQuery.append(tableName);
		createTriggerQuery.append("_");
		createTriggerQuery.append(columnName);
		createTriggerQuery.append(" BEFORE INSERT ON ");
		createTriggerQuery.append(tableName);
		createTriggerQuery.append(" FOR EACH ROW BEGIN IF (:NEW.");
		createTriggerQuery.append(columnName);
		createTriggerQuery.append(" IS NULL) THEN SELECT ");
		createTriggerQuery.append(sequenceName);
		createTriggerQuery.append(".NEXTVAL INTO :NEW.");
		createTriggerQuery.append(columnName);
		createTriggerQuery.append(" FROM SYSIBM.SYSDUMMY1; END IF; END;");
		return createTriggerQuery.toString();
	}

	/**
	 * Wraps only the given expression in upper(), so a case-insensitive comparison needs both
	 * sides passed through this method.
	 */
	@Override
	public String getCaseInsensitiveComparisonQueryPart(String value) {
		StringBuilder queryPart = new StringBuilder(7 + value.length());
		queryPart.append("upper(");
		queryPart.append(value);
		queryPart.append(')');
		return queryPart.toString();
	}

	/**
	 * Compares table, column and schema names upper-cased on both sides, so the lookup matches
	 * regardless of the case the caller uses; a row with value 1 means the column exists.
	 */
	@Override
	public String getColumnExistsQuery(String tableName, String columnName) {
		StringBuilder query = new StringBuilder(98 + tableName.length() + columnName.length());
		query.append("SELECT 1 FROM QSYS2.COLUMNS WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("') AND upper(column_name)=upper('");
		query.append(columnName);
		query.append("') AND upper(table_schema)=upper('");
		query.append(NativeDatabase.getDatabaseName());
		query.append("')");
		return query.toString();
	}

	/**
	 * Returns three statements in the order they must run: the sequence, then the table, then the
	 * index on fileid. For documentsClassId "7" they create pm_idx0007_id_seq, table pm_idx0007
	 * and index i_pm_idx0007_fileid.
	 */
	@Override
	public String[] getCreateDocumentsClassTableQueries(String documentsClassId) {
		List<String> results = new ArrayList<String>();
		StringBuilder createSequenceQuery = new StringBuilder(32 + documentsClassId.length());
		createSequenceQuery.append("CREATE SEQUENCE pm_idx000");
		createSequenceQuery.append(documentsClassId);
		createSequenceQuery.append("_id_seq");
		results.add(createSequenceQuery.toString());

		StringBuilder createTableQuery = new StringBuilder(90 + documentsClassId.length());
		createTableQuery.append("CREATE TABLE pm_idx000");
		createTableQuery.append(documentsClassId);
		createTableQuery.append(" (id ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
		createTableQuery.append(" PRIMARY KEY NOT NULL GENERATED ALWAYS AS IDENTITY ( START WITH 1 INCREMENT BY 1 MINVALUE 1 MAXVALUE 9223372036854775807 CACHE 20 ), fileid ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
		createTableQuery.append(" UNIQUE NOT NULL, expiretion_date ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.TIMESTAMP));
		createTableQuery.append(" , expired ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.INTEGER));
		createTableQuery.append(" DEFAULT 0)");
		results.add(createTableQuery.toString());

		// The index name and table name are built from the same prefix as the table above, so
		// changing one prefix without the other breaks the index statement.
		String[] indexes = createIndexes("pm_idx000" + documentsClassId, "fileid");
		for (String indexQuery : indexes)
			results.add(indexQuery);

		return results.toArray(new String[0]);
	}

	/**
	 * Requires columnNames and columnTypes to be the same length and throws
	 * IllegalArgumentException otherwise. With empty arrays the table gets only id and processId.
	 */
	@Override
	public String[] getCreateIndicesTableQueries(String tableName, String[] columnNames, BasicType[] columnTypes)
			throws IllegalArgumentException {
		if (columnNames.length != columnTypes.length)
			throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny niż rozmiar tablicy z typami.");
		String[] result = new String[1];
		StringBuilder createTableQuery = new StringBuilder(60 + tableName.length());
		createTableQuery.append("CREATE TABLE ");
		createTableQuery.append(tableName);
		createTableQuery.append(" (id ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
		createTableQuery.append(" PRIMARY KEY NOT NULL GENERATED ALWAYS AS IDENTITY ( START WITH 1 INCREMENT BY 1 MINVALUE 1 MAXVALUE 9223372036854775807 CACHE 20 ), processId ");
		createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.VARCHAR, 1024, 0, 0));
		for (int i = 0; i < columnNames.length; i++) {
			createTableQuery.append(", ");
			createTableQuery.append(columnNames[i]);
			createTableQuery.append(' ');
			// XPDL type INTEGER maps to BIGINT and FLOAT to DOUBLE; every other type, for example
			// STRING, becomes VARCHAR of getVarcharLength() characters, which is 256 here.
			if (columnTypes[i].getType().equals("INTEGER")) {
				createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
			} else if (columnTypes[i].getType().equals("FLOAT")) {
				createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.DOUBLE));
			} else {
				createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.VARCHAR, getVarcharLength(), 0, 0));
			}
		}
		createTableQuery.append(')');
		result[0] = createTableQuery.toString();
		return result;
	}

	/**
	 * For ("s", 1, 1) this yields "CREATE SEQUENCE s INCREMENT BY 1 START WITH 1 MINVALUE 0
	 * NOCACHE ".
	 */
	@Override
	public String getCreateSequenceQuery(String sequenceName, int initialValue, int incrementValue) {
		StringBuilder query = new StringBuilder(45 + sequenceName.length());
		query.append("CREATE SEQUENCE ");
		query.append(sequenceName);
		query.append(" INCREMENT BY ");
		query.append(incrementValue);
		query.append(" START WITH ");
		query.append(initialValue);
		query.append(" MINVALUE 0 NOCACHE ");
		return query.toString();
	}

	/**
	 * Reads the sequence's current value from the catalog column maxassignedval, aliased as
	 * currval, instead of asking the sequence itself.
	 */
	@Override
	public String getCurrentSequenceValueQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(37 + sequenceName.length());
		query.append("SELECT maxassignedval AS currval FROM QSYS2.SYSSEQUENCES WHERE Upper(sequence_name) = Upper('");
		query.append(sequenceName);
		query.append("') AND upper(sequence_schema)=upper('");
		query.append(NativeDatabase.getDatabaseName());
		query.append("')");
		return query.toString();
	}

	/**
	 * The value is the JVM clock's epoch milliseconds as a literal, so it is fixed when the SQL is
	 * built, not when the database runs it.
	 */
	@Override
	public String getCurrentTimestampInMillisecondsQueryPart() {
		Date currentDate = new Date();
		return Long.toString(currentDate.getTime());
	}

	@Override
	public String getDropSequenceQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(15 + sequenceName.length());
		query.append("DROP SEQUENCE ");
		query.append(sequenceName);
		return query.toString();
	}

	/**
	 * Produces a plain SELECT against SYSIBM.SYSDUMMY1, which is why
	 * isNextSequenceValueQueryAProcedureCall returns false.
	 */
	@Override
	public String getNextSequenceValueQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(15 + sequenceName.length());
		query.append("SELECT NEXT VALUE FOR ");
		query.append(sequenceName);
		query.append(" AS nextval FROM SYSIBM.SYSDUMMY1");
		return query.toString();
	}

	/**
	 * RESTART with no value returns the sequence to its start value; the statement is a DDL
	 * change, matched by isResetSequenceValueQueryAnUpdate returning true.
	 */
	@Override
	public String getResetSequenceValueQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(23 + sequenceName.length());
		query.append("ALTER SEQUENCE ");
		query.append(sequenceName);
		query.append(" RESTART");
		return query.toString();
	}

	/**
	 * Only the argument is upper-cased here, so the sequence name must be stored in upper case in
	 * the catalog to be found.
	 */
	@Override
	public String getSequenceExistsQuery(String sequenceName) {
		StringBuilder query = new StringBuilder(59 + sequenceName.length());
		query.append("SELECT 1 FROM QSYS2.SYSSEQUENCES WHERE sequence_name=upper('");
		query.append(sequenceName);
		query.append("') AND upper(sequence_schema)=upper('");
		query.append(NativeDatabase.getDatabaseName());
		query.append("')");
		return query.toString();
	}

	@Override
	public String getTableExistsQuery(String tableName) {
		StringBuilder query = new StringBuilder(74 + tableName.length());
		query.append("SELECT 1 FROM QSYS2.TABLES WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("') AND upper(table_schema)=upper('");
		query.append(NativeDatabase.getDatabaseName());
		query.append("')");
		return query.toString();
	}

	/**
	 * Finds character columns at least 100 long in base tables of the current schema, either in
	 * any table whose name contains PM_IDX or in columns whose names contain one of the listed
	 * fragments such as USER or OWNER.
	 */
	@Override
	public String getTablesAndColumnsForUsernameChangeQuery() {
		StringBuilder query = new StringBuilder();
		query.append("SELECT c.table_name, c.column_name FROM QSYS2.COLUMNS c ");
		query.append("LEFT JOIN QSYS2.TABLES t on(c.table_name=t.table_name and c.table_schema=t.table_schema) ");
		query.append("WHERE upper(c.table_schema)=upper('");
		query.append(NativeDatabase.getDatabaseName());
		query.append("') ");
		query.append("AND ((c.table_name LIKE '%PM_IDX%') ");
		query.append("OR (c.column_name LIKE '%USER%') " + "OR (c.column_name LIKE '%REQUESTER%') "
				+ "OR (c.column_name LIKE '%RESOURCE%') " + "OR (c.column_name LIKE '%CHAR%') "
				+ "OR (c.column_name LIKE '%RECIPIENT%') " + "OR (c.column_name LIKE '%OBJECT%') "
				+ "OR (c.column_name LIKE '%AUTHOR%') " + "OR (c.column_name LIKE '%UPLOADER%') "
				+ "OR (c.column_name LIKE '%RECEIVER%') " + "OR (c.column_name LIKE '%OWNER%')) ");
		query.append("AND c.data_type IN ('CHARACTER VARYING', 'VARCHAR', 'VARCHAR2', 'NVARCHAR2', 'CHAR', 'NCHAR') ");
		query.append("AND c.character_maximum_length >= 100 ");
		query.append("AND t.table_type='BASE TABLE'");
		return query.toString();
	}

	/**
	 * Formats the date in the JVM's default time zone to minute precision, so seconds are dropped
	 * before the database parses it with the matching TIMESTAMP_FORMAT pattern.
	 */
	@Override
	public String getTimestampQueryPart(Date date) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");
		return "TIMESTAMP_FORMAT('" + dateFormat.format(date) + "','YYYY-MM-DD HH24:MI')";
	}

	@Override
	public String getTimestampWithSecondsQueryPart(Date date) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
		return "TIMESTAMP_FORMAT('" + dateFormat.format(date) + "','YYYY-MM-DD HH24:MI:SS')";
	}

	@Override
	public boolean isNextSequenceValueQueryAProcedureCall() {
		return false;
	}

	@Override
	public boolean isResetSequenceValueQueryAnUpdate() {
		return true;
	}

	@Override
	public String convertedToCharStatement(String variable) {
		return "cast(" + variable + " as varchar(255))";
	}

	/**
	 * Returns one CREATE INDEX statement per column, named i_<table>_<column>; passing no columns
	 * returns an empty array.
	 */
	@Override
	public String[] createIndexes(String tableName, String... columnName) {
		String[] SQLs = new String[columnName.length];
		for (int i = 0; i < columnName.length; i++) {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE INDEX ").append("i_").append(tableName).append("_").append(columnName[i]).append(" ON ")
					.append(tableName).append("(").append(columnName[i]).append(")");

			SQLs[i] = sb.toString();
		}
		return SQLs;
	}

	/**
	 * These names match the id and processId columns created by getCreateIndicesTableQueries.
	 */
	@Override
	public String[] getColumnsToIndexForCreateIdxTable() {
		return new String[] { "id", "processid" };
	}

	/**
	 * A limit of 0 is raised to 1, so getLimitQuery(sql, 0) asks the dialect for the first row
	 * instead of an unlimited result.
	 */
	@Override
	public String getLimitQuery(String sql, int limit) {
		DB2400Dialect dialect = new DB2400Dialect();
		return dialect.getLimitString(sql, 0, limit == 0 ? 1 : limit);
	}

	@Override
	public String getNolock() {
		return "";
	}

	@Override
	public String getUserFullName() {
		return " firstname || ' ' || lastname ";
	}

	@Override
	public long getVarcharLength() {
		return 256;
	}

	@Override
	public String getDatabaseName(String connectionUrl) {
		Matcher m = Pattern.compile("jdbc:as400://((\\d|\\.|\\w|-|_)+)(:[0-9]+)?/((\\d|_|\\w)+)")
				.matcher(connectionUrl);
		if (m.find())
			return m.group(4);
		else
			return null;
	}

	/**
	 * StringUtils.join with no separator simply concatenates, giving "RENAME TABLE a TO b".
	 */
	@Override
	public String getRenameTableQuery(String currentName, String newName) {
		return StringUtils.join(new String[] { "RENAME TABLE ", currentName, " TO ", newName });
	}

	/**
	 * The subquery joins the activity's assignment resource ids with ", " and drops the leading
	 * separator with SUBSTR(...,3); the UNION adds the activity's own resourceid, and FETCH FIRST
	 * 1 ROW keeps a single value, exposed as taskUser. It relies on an outer query aliasing the
	 * activities table as activities.
	 */
	@Override
	public String getSelectPartForAdvancedSearchContractor() {
		return " (SELECT "
				+ "   SUBSTR(xmlserialize(xmlagg(xmltext(CONCAT( ', ',RESOURCEID))) as VARCHAR(1024)), 3) "
				+ "   FROM ASSIGNMENTSTABLE "
				+ "   WHERE activities.id = ASSIGNMENTSTABLE.ACTIVITYID AND ASSIGNMENTSTABLE.RESOURCEID IS NOT NULL "
				+ "   GROUP BY assignmentstable.activityprocessid "
				+ "   UNION SELECT act.resourceid FROM activities act WHERE activities.id = act.id"
				+ "     AND act.RESOURCEID IS NOT NULL FETCH FIRST 1 ROWS ONLY) " + " AS taskUser ";
	}

	/**
	 * variableName is used both as the aggregated column and as the result alias, so it must be a
	 * plain column name.
	 */
	@Override
	public String getSelectPartForTableVariableAdvancedSearch(String variableName, boolean isActivitySearch,
			boolean orderById) {
		// The values are joined with ";" separators, and SUBSTR(...,2) drops the leading ";".
		return " ( SUBSTR(xmlserialize(xmlagg(xmltext(CONCAT( ';'," + variableName + "))) as VARCHAR(1024)), 2))"
				+ " as " + variableName;
	}

	/**
	 * TRANSLATE turns every digit into '0' and REPLACE removes the zeros, so only an all-digit
	 * value has length 0 and is cast: '123' becomes '' and casts to 123, while '12a' leaves 'a'
	 * and matches no branch, giving NULL. An empty string also gives NULL.
	 */
	@Override
	public String convertedToIntegerStatement(String variable) {
		return "( CASE WHEN " + variable + " = '' THEN NULL WHEN LENGTH(REPLACE(TRANSLATE(" + variable
				+ ", '0000000000', '0123456789'), '0', '')) = 0 THEN cast("
				+ variable + " as BIGINT) END )";
	}

	@Override
	public String convertedToDoubleStatement(String variable) {
		return "( CASE WHEN " + variable + " = '' THEN NULL WHEN LENGTH(REPLACE(TRANSLATE(" + variable
				+ ", '00000000000', '0123456789.'), '0', '')) = 0 THEN cast("
				+ variable + " as DOUBLE) END )";
	}

	@Override
	public String convertedToIntegerOrderByStatement(String variable) {
		return "( CASE WHEN " + variable + " = '' THEN 0 WHEN LENGTH(REPLACE(TRANSLATE(" + variable
				+ ", '0000000000', '0123456789'), '0', '')) = 0 THEN cast("
				+ variable + " as BIGINT) END )";
	}

	/**
	 * Same digit-and-dot test as convertedToDoubleStatement, but an empty string becomes 0.0 so it
	 * sorts as zero instead of as NULL.
	 */
	@Override
	public String convertedToDoubleOrderByStatement(String variable) {
		return "( CASE WHEN " + variable + " = '' THEN 0.0 WHEN LENGTH(REPLACE(TRANSLATE(" + variable
				+ ", '00000000000', '0123456789.'), '0', '')) = 0 THEN cast("
				+ variable + " as DOUBLE) END )";
	}

	@Override
	public int getMaxNumberOfInClauseParameters() {
		return 900;
	}

	@Override
	public String getColumnLengthQuery(String tableName, String columnName) {
		return "";
	}

	@Override
	public Integer defaultMaxColumnLength() {
		return 4000;
	}

	@Deprecated(forRemoval = true, since = "4.2")
	@Override
	public String getCommaSeperatedResourcesAssignedToActivity() {
		return "";
	}

	@Deprecated(forRemoval = true, since = "4.2")
	@Override
	public String getSemicolonSeperatedDelegatesOfActivity() {
		return "";
	}

	@Deprecated(forRemoval = true, since = "4.2")
	@Override
	public String getActivatedGreaterThanMinTime(String parameterAlias) {
		return "";
	}

	@Deprecated(forRemoval = true, since = "4.2")
	@Override
	public SQLWarning updateStatistics(Connection connection) {
		return null;
	}

	@Override
	public String getAddMultipleColumnsQuery(List<String> columnTypeParts, String tableName) {
		return "";
	}
}
