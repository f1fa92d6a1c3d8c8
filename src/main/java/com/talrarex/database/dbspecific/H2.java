/*
 * Supplies H2 SQL for the same native-SQL operations, but only five methods return a value: the
 * millisecond timestamp expression, the empty lock hint, and the three activity fragments for
 * assignees, delegates and the activation-time check. Every other override throws
 * NotImplementedException, an unchecked exception, so any code path that reaches one of them on H2
 * fails at run time.
 */
package com.talrarex.database.dbspecific;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.enhydra.shark.xpdl.elements.BasicType;

public class H2  extends AbstractNativeSql {
	@Override
	public String getCaseInsensitiveComparisonQueryPart(String value) {
		throw new NotImplementedException();
	}

	@Override
	public String getColumnExistsQuery(String tableName, String columnName) {
		throw new NotImplementedException();
	}

	@Override
	public String[] getCreateDocumentsClassTableQueries(String documentsClassId) {
		throw new NotImplementedException();
	}

	@Override
	public String[] getCreateIndicesTableQueries(String tableName, String[] columnNames, BasicType[] columnTypes) throws IllegalArgumentException {
		throw new NotImplementedException();
	}

	@Override
	public String getCreateSequenceQuery(String sequenceName, int initialValue, int incrementValue) {
		throw new NotImplementedException();
	}

	@Override
	public String getCurrentSequenceValueQuery(String sequenceName) {
		throw new NotImplementedException();
	}

	@Override
	public String getCurrentTimestampInMillisecondsQueryPart() {
		// Unlike a literal built in Java, this expression is evaluated by the database when the
		// query runs: epoch seconds from CURRENT_TIMESTAMP multiplied by 1000.
		return "EXTRACT(EPOCH FROM CURRENT_TIMESTAMP)*1000";
	}

	@Override
	public String getDropSequenceQuery(String sequenceName) {
		throw new NotImplementedException();
	}

	@Override
	public String getNextSequenceValueQuery(String sequenceName) {
		throw new NotImplementedException();
	}

	@Override
	public String getResetSequenceValueQuery(String sequenceName) {
		throw new NotImplementedException();
	}

	@Override
	public String getSequenceExistsQuery(String sequenceName) {
		throw new NotImplementedException();
	}

	@Override
	public String getTimestampQueryPart(Date date) {
		throw new NotImplementedException();
	}

	@Override
	public String getTimestampWithSecondsQueryPart(Date date) {
		throw new NotImplementedException();
	}

	@Override
	public String getTableExistsQuery(String tableName) {
		throw new NotImplementedException();
	}

	@Override
	public boolean isNextSequenceValueQueryAProcedureCall() {
		throw new NotImplementedException();
	}

	@Override
	public boolean isResetSequenceValueQueryAnUpdate() {
		throw new NotImplementedException();
	}

	@Override
	public String[] createIndexes(String tableName, String... columnNames) {
		throw new NotImplementedException();
	}

	@Override
	public String getTablesAndColumnsForUsernameChangeQuery() {
		throw new NotImplementedException();
	}

	@Override
	public String convertedToCharStatement(String variable) {
		throw new NotImplementedException();
	}

	@Override
	public String[] getColumnsToIndexForCreateIdxTable() {
		throw new NotImplementedException();
	}

	@Override
	public String getLimitQuery(String query, int limit) {
		throw new NotImplementedException();
	}

	/**
	 * Returns an empty string, so nothing is inserted where a lock hint would go.
	 */
	@Override
	public String getNolock() {
		return "";
	}

	@Override
	public String getUserFullName() {
		throw new NotImplementedException();
	}

	@Override
	public long getVarcharLength() {
		throw new NotImplementedException();
	}

	@Override
	public String getDatabaseName(String connectionUrl) {
		throw new NotImplementedException();
	}

	@Override
	public String getSelectPartForAdvancedSearchContractor() {
		throw new NotImplementedException();
	}

	@Override
	public String getSelectPartForTableVariableAdvancedSearch(String variableName, boolean isActivitySearch, boolean orderById) {
		throw new NotImplementedException();
	}

	@Override
	public String convertedToIntegerStatement(String variable) {
		throw new NotImplementedException();
	}

	@Override
	public String convertedToDoubleStatement(String variable) {
		throw new NotImplementedException();
	}

	@Override
	public int getMaxNumberOfInClauseParameters() {
		throw new NotImplementedException();
	}

	@Override
	public String convertedToIntegerOrderByStatement(String variable) {
		throw new NotImplementedException();
	}

	@Override
	public String convertedToDoubleOrderByStatement(String variable) {
		throw new NotImplementedException();
	}

	@Override
	public String getColumnLengthQuery(String tableName, String columnName) {
		throw new NotImplementedException();
	}

	@Override
	public Integer defaultMaxColumnLength() {
		throw new NotImplementedException();
	}

	/**
	 * A correlated subquery over the outer activities row: resource ids are cast to VARCHAR,
	 * ordered and joined with commas into the assignees column, which is NULL when the activity
	 * has no assignments.
	 */
	@Override
	public String getCommaSeperatedResourcesAssignedToActivity() {
		return "(SELECT LISTAGG(CAST(assignmentstable.resourceid AS VARCHAR), ',') WITHIN GROUP (ORDER BY assignmentstable.resourceid) FROM assignmentstable WHERE assignmentstable.activityId = activities.id) as assignees";
	}

	/**
	 * Each delegation row is rendered as userid,delegateduser,transfertype, and rows are joined
	 * with semicolons, so two delegations give "a,b,x;c,d,y" in the delegates column.
	 */
	@Override
	public String getSemicolonSeperatedDelegatesOfActivity() {
		return "(SELECT LISTAGG(pm_delegatedactivities.userid || ',' || pm_delegatedactivities.delegateduser || ',' || pm_delegatedactivities.transfertype, ';') WITHIN GROUP (ORDER BY pm_delegatedactivities.userid) FROM pm_delegatedactivities WHERE pm_delegatedactivities.activityId = activities.id) as delegates";
	}

	/**
	 * The alias becomes a named parameter; with "minTime" the result is "CASE WHEN
	 * activities.activated > :minTime THEN 1 ELSE 0 END", and the caller must bind minTime.
	 */
	@Override
	public String getActivatedGreaterThanMinTime(String parameterAlias) {
		return String.format("CASE WHEN activities.activated > :%s THEN 1 ELSE 0 END", parameterAlias);
	}

	/**
	 * Declares SQLException, but the body throws only the unchecked NotImplementedException.
	 */
	@Override
	public SQLWarning updateStatistics(Connection connection) throws SQLException {
		throw new NotImplementedException();
	}

	@Override
	public String getAddMultipleColumnsQuery(List<String> columnTypeParts, String tableName) {
		throw new NotImplementedException();
	}
}
