/*
 * Builds SQL Server text for the NativeSql contract: most methods return SQL or fragments for
 * callers to run or embed, and a few run statements on a given Connection. Loading the class first
 * runs a static initializer that creates the pm_sequences table if it is absent and recreates the
 * pm_nextval procedure. It throws an Error if this fails, so every sequence method here can rely
 * on that table and procedure. String literals pass through escapeLiteral, which doubles single
 * quotes. Table and column names used in DDL and in the rename and index methods are inserted
 * verbatim.
 */
package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.hibernate.dialect.SQLServerDialect;

public class MicrosoftSQLServer extends AbstractNativeSql implements NativeSql {
	
	/**
	 * DATEDIFF counts whole seconds since the Unix epoch in UTC, so the last three digits are
	 * always 000. The cast to bigint comes before the multiplication because about 1,700,000,000
	 * seconds times 1000 is far above the int maximum of 2,147,483,647.
	 */
	private static final String CURRENT_TIMESTAMP_IN_MILLISECONDS_QUERY_PART = "cast(DATEDIFF(second, '1970-01-01 00:00:00', getutcdate()) as bigint)*1000";
	/**
	 * Matches dbo base tables whose name contains pm_idx, or columns whose lowercased name
	 * contains one of the listed fragments. The column must also be a char, varchar, nchar or
	 * nvarchar type with a declared length of at least 100.
	 */
	private static final String TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY = "SELECT c.table_name AS table_name, c.column_name AS column_name"
		+ " FROM information_schema.columns c JOIN information_schema.tables t ON (c.table_name = t.table_name)"
			+ " WHERE ((lower(c.table_name) LIKE '%pm_idx%')"
				+ " OR (lower(c.column_name) LIKE '%user%') OR (lower(c.column_name) LIKE '%requester%')"
				+ " OR (lower(c.column_name) LIKE '%resource%') OR (lower(c.column_name) LIKE '%char%')"
				+ " OR (lower(c.column_name) LIKE '%recipient%') OR (lower(c.column_name) LIKE '%object%')"
				+ " OR (lower(c.column_name) LIKE '%author%') OR (lower(c.column_name) LIKE '%uploader%')"
				+ " OR (lower(c.column_name) LIKE '%receiver%') OR (lower(c.column_name) LIKE '%owner%'))"
			+ " AND c.data_type IN ('char', 'varchar', 'nchar', 'nvarchar')"
			+ " AND c.character_maximum_length >= 100 AND t.table_type = 'BASE TABLE' AND t.table_schema = 'dbo'";

	/**
	 * On the first call for a name, the procedure returns current_value unchanged and sets
	 * initialized to 1; later calls add increment and return the sum. For example, initial 5 with
	 * increment 2 gives 5, 7, 9. TABLOCKX locks the table until COMMIT, so concurrent callers are
	 * serialized. For a name with no row, the variables stay NULL, the ELSE branch runs, and the
	 * output is NULL. Increment is a TINYINT, so it ranges from 0 to 255.
	 */
	private static final String NEXTVAL_PROCEDURE_QUERY = "CREATE PROCEDURE pm_nextval\n"
		+"    @pm_sequence_name VARCHAR(128),\n"
		+"    @pm_sequence_value BIGINT OUTPUT\n"
		+"AS\n"
		+"BEGIN\n"
		+"    BEGIN TRANSACTION\n"
		+"    DECLARE @increment TINYINT\n"
		+"    DECLARE @current_value BIGINT\n"
		+"    DECLARE @initialized BIT\n"
		+"    SELECT @current_value = current_value, @initialized = initialized, @increment = increment\n"
		+"    FROM pm_sequences WITH (TABLOCKX)\n"
		+"    WHERE name = @pm_sequence_name;\n"
		+"    IF @initialized = 0\n"
		+"    BEGIN\n"
		+"        UPDATE pm_sequences SET initialized = 1 WHERE name = @pm_sequence_name;\n"
		+"        SET @pm_sequence_value = @current_value\n"
		+"    END\n"
		+"    ELSE\n"
		+"    BEGIN\n"
		+"        UPDATE pm_sequences SET current_value = current_value + increment WHERE name = @pm_sequence_name;\n"
		+"        SET @pm_sequence_value = @current_value + @increment;\n"
		+"    END\n"
		+"    COMMIT TRANSACTION\n"
		+"    RETURN @pm_sequence_value\n"
		+"END";
	
	static {
		// Zainicjuj mechanizm sekwencji
		Connection connection = null;
		Statement statement = null;
		try {
			connection = DBUtils.connectToDB();
			// Auto-commit is off so the three statements below are committed together at the
			// commit call, or rolled back together.
			connection.setAutoCommit(false);
			statement = connection.createStatement();
			// IF NOT EXISTS makes this step repeatable, so an existing table and its sequence rows
			// survive each class load. New rows default to increment 1, current_value 1 and
			// initialized 0.
			statement.executeUpdate("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE type='U' AND name='pm_sequences')"
				+" CREATE TABLE pm_sequences (id BIGINT PRIMARY KEY IDENTITY(1, 1), name VARCHAR(128) UNIQUE NOT NULL,"
				+" increment TINYINT DEFAULT 1 NOT NULL, current_value BIGINT DEFAULT 1 NOT NULL,"
				+" initialized BIT DEFAULT 0 NOT NULL)");
			// The procedure is dropped and then recreated, so after each load its body matches
			// NEXTVAL_PROCEDURE_QUERY.
			statement.executeUpdate("IF EXISTS (SELECT 1 FROM sysobjects WHERE type='P' AND name='pm_nextval')"
				+" DROP PROCEDURE pm_nextval");
			// CREATE PROCEDURE must be the first statement in its batch, which is why it gets its
			// own executeUpdate.
			statement.executeUpdate(NEXTVAL_PROCEDURE_QUERY);
			connection.commit();
		} catch (final Throwable t) {
			// Any failure is logged, rolled back and rethrown as an Error. The Error fails class
			// initialization, so later uses of the class raise NoClassDefFoundError.
			LOG.fatal(t.getMessage(), t);
			try {
				if (connection != null) {
					connection.rollback();
				}
			} catch (final SQLException sqle) {
				// A failed rollback is only logged, so the original cause is still the one thrown.
				LOG.error(sqle.getMessage(), sqle);
			}
			throw new Error("Nie uda\u0142o si\u0119 zainicjowa\u0107 mechanizmu sekwencji.", t);
		} finally {
			try {
				if (connection != null) {
					// Auto-commit is restored before the connection is handed back to DBUtils.
					connection.setAutoCommit(true);
				}
				if (statement != null) {
					statement.close();
				}
			} catch (final SQLException sqle) {
				LOG.error(sqle.getMessage(), sqle);
			}
			// This sits outside the inner try, so the connection is closed even if restoring
			// auto-commit or closing the statement throws.
			DBUtils.closeConnection(connection);
		}
	}
	
	@Override
	public String getCaseInsensitiveComparisonQueryPart(final String value) {
		// The value is returned with no upper or lower wrapping.
		return value;
	}
	
	@Override
	public String getColumnExistsQuery(final String tableName, final String columnName) {
		// The capacity is only a size hint. Both sides go through upper, so table and column names
		// match regardless of case, and a row with 1 means the column exists.
		final StringBuilder query = new StringBuilder(108 + tableName.length() + columnName.length());
		query.append("SELECT 1 FROM information_schema.columns WHERE upper(table_name)=upper('");
		query.append(escapeLiteral(tableName));
		query.append("') AND upper(column_name)=upper('");
		query.append(escapeLiteral(columnName));
		query.append("')");
		return query.toString();
	}

	@Override
	public String[] getCreateDocumentsClassTableQueries(final String documentsClassId) {
		// The table name is pm_idx000 followed by the id, so id 12 gives pm_idx00012. The returned
		// array always holds exactly one statement.
		final StringBuilder tableCreateQuery = new StringBuilder("CREATE TABLE pm_idx000");
		tableCreateQuery.append(documentsClassId);
		tableCreateQuery.append(" (id int IDENTITY(1,1) PRIMARY KEY, fileid int UNIQUE, expiretion_date datetime, "
			+"expired int DEFAULT 0)");
		final List<String> results = new ArrayList<String>();
		results.add(tableCreateQuery.toString());
		return results.toArray(new String[0]);
	}

	@Override
	public String[] getCreateIndicesTableQueries(final String tableName,
			final String[] columnNames, final BasicType[] columnTypes) throws IllegalArgumentException {
		if (columnNames.length != columnTypes.length) {
			throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny ni\u017c rozmiar tablicy "
					+"z typami.");
		}
		final StringBuilder tableCreateQuery = new StringBuilder("CREATE TABLE ");
		tableCreateQuery.append(tableName);
		// Every index table starts with an identity id and processId varchar(1024), followed by
		// the caller's columns in order.
		tableCreateQuery.append(" ( id int IDENTITY(1,1) PRIMARY KEY, processId varchar(1024)");
		for (int i = 0; i < columnNames.length; i++) {
			tableCreateQuery.append(", ");
			tableCreateQuery.append(columnNames[i]);
			// INTEGER maps to int, FLOAT to float, and every other type to varchar(4000). For
			// example, names {a,b} with types {INTEGER,STRING} append ", a int, b varchar(4000)".
			if (columnTypes[i].getType().equals("INTEGER")) {
				tableCreateQuery.append(" int");
			} else if (columnTypes[i].getType().equals("FLOAT")) {
				tableCreateQuery.append(" float");
			} else {
				tableCreateQuery.append(" varchar(4000)");
			}
		}
		tableCreateQuery.append(")");
		return new String[] {tableCreateQuery.toString()};
	}
	
	@Override
	public String getCreateSequenceQuery(final String sequenceName, final int initialValue,
			final int incrementValue) {
		final StringBuilder query = new StringBuilder(63 + sequenceName.length());
		query.append("INSERT INTO pm_sequences (name, increment, current_value, initialized) VALUES ('");
		query.append(escapeLiteral(sequenceName));
		query.append("', ");
		query.append(incrementValue);
		query.append(", ");
		query.append(initialValue);
		query.append(", ");
		// initialized is stored as false, so the first pm_nextval call returns initialValue
		// itself.
		query.append(HibernateUtil.getDialect().toBooleanValueString(false));
		query.append(')');
		return query.toString();
	}
	
	@Override
	public String getCurrentSequenceValueQuery(final String sequenceName) {
		final StringBuilder query = new StringBuilder(51 + sequenceName.length());
		// Before the first pm_nextval call this reads the initial value; after that it reads the
		// last value handed out.
		query.append("SELECT current_value AS currval FROM pm_sequences WHERE name='");
		query.append(escapeLiteral(sequenceName));
		query.append('\'');
		return query.toString();
	}
	
	@Override
	public String getCurrentTimestampInMillisecondsQueryPart() {
		return CURRENT_TIMESTAMP_IN_MILLISECONDS_QUERY_PART;
	}

	@Override
	public String getDropSequenceQuery(final String sequenceName) {
		final StringBuilder query = new StringBuilder(36 + sequenceName.length());
		query.append("DELETE FROM pm_sequences WHERE name='");
		query.append(escapeLiteral(sequenceName));
		query.append('\'');
		return query.toString();
	}
	
	@Override
	public String getNextSequenceValueQuery(final String sequenceName) {
		final StringBuilder query = new StringBuilder(29 + sequenceName.length());
		// Uses JDBC escape call syntax. The leading ? receives the procedure's RETURN value, and 0
		// only fills the OUTPUT parameter slot. isNextSequenceValueQueryAProcedureCall returns
		// true to match.
		query.append("{? = CALL pm_nextval('");
		query.append(escapeLiteral(sequenceName));
		query.append("', 0)}");
		return query.toString();
	}

	@Override
	public String getResetSequenceValueQuery(final String sequenceName) {
		final StringBuilder query = new StringBuilder(41 + sequenceName.length());
		// Only current_value changes. If initialized is already 1, the next pm_nextval returns 1
		// plus increment, which is 2 for increment 1.
		query.append("UPDATE pm_sequences SET current_value=1 WHERE name='");
		query.append(escapeLiteral(sequenceName));
		query.append('\'');
		return query.toString();
	}

	@Override
	public String getSequenceExistsQuery(final String sequenceName) {
		final StringBuilder query = new StringBuilder(38 + sequenceName.length());
		query.append("SELECT 1 FROM pm_sequences WHERE name='");
		query.append(escapeLiteral(sequenceName));
		query.append('\'');
		return query.toString();
	}

	@Override
	public String getTableExistsQuery(final String tableName) {
		final StringBuilder query = new StringBuilder(74 + tableName.length());
		query.append("SELECT 1 FROM information_schema.tables WHERE upper(table_name)=upper('");
		query.append(escapeLiteral(tableName));
		query.append("')");
		return query.toString();
	}
	
	@Override
	public String getTablesAndColumnsForUsernameChangeQuery() {
		return TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY;
	}

	@Override
	public String getTimestampQueryPart(final Date date) {
		// A new SimpleDateFormat is created on each call and uses the JVM default time zone. HH
		// gives 24-hour time, and seconds are dropped.
		final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd' 'HH:mm");
		return "'" + dateFormat.format(date) + "'";
	}
	
	@Override
	public String getTimestampWithSecondsQueryPart(final Date date) {
		final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd' 'HH:mm:ss");
		return "'" + dateFormat.format(date) + "'";
	}
	
	@Override
	public boolean isNextSequenceValueQueryAProcedureCall() {
		return true;
	}

	@Override
	public boolean isResetSequenceValueQueryAnUpdate() {
		return true;
	}

	@Override
	public String convertedToCharStatement(String variable) {
		return "cast(" + variable + " as varchar(255))";
	}
	
	@Override
	public String[] createIndexes(String tableName, String... columnName){
		// Each column gets its own statement, with the index named i_<table>_<column>. For
		// example, ("t","a","b") yields CREATE INDEX i_t_a ON t(a) and CREATE INDEX i_t_b ON t(b).
		// With no columns the result is an empty array.
		String[] SQLs = new String[columnName.length];
		for(int i=0 ; i<columnName.length ; i++){
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE INDEX ").append("i_").append(tableName).append("_").append(columnName[i]).append(" ON ");
			sb.append(tableName).append("(").append(columnName[i]).append(")");
			SQLs[i]=sb.toString();
		}
		return SQLs;
	}

	@Override
	public String[] getColumnsToIndexForCreateIdxTable() {
		// These are the id and processId columns that getCreateIndicesTableQueries always creates.
		return new String[]{"id", "processid"};
	}

	@Override
	public String getLimitQuery(String query, int limit) {
		SQLServerDialect sql = new SQLServerDialect();
		// Row limiting is delegated to Hibernate's SQL Server dialect with offset 0, using a new
		// dialect instance on each call.
		return sql.getLimitString(query, 0, limit);
	}
	
	@Override
	public String getNolock() {
		// The hint is padded with spaces, so it can be placed between a table name and WHERE, as
		// the assignee and delegate subqueries below do.
		Boolean nolock = SystemProperties.getBoolean(DefinedSystemParameter.NOLOCK);
		if(nolock){
			return " WITH (NOLOCK) ";
		} else {
			return "";
		}
	}
	
	@Override
	public String getUserFullName() {
		return " firstname + ' ' + lastname ";
	}
	
	@Override
	public long getVarcharLength() {
		// Matches the varchar(4000) used for non-numeric index columns.
		return 4000;
	}
        
        
    @Override
    public String getDatabaseName(String connectionUrl) {
        Matcher m=
                Pattern.compile("jdbc:sqlserver://((\\d|\\.|\\w|-|_)+)(:[0-9]+)?(;(\\w)+=(\\w|\\d|-| )+)*;databaseName=((\\w|\\d)+)+").matcher(connectionUrl);
        if(m.find()){
            return m.group(7);
        } else{
            return null;
        }
	}

    @Override
    public String getRenameTableQuery(String currentName, String newName){
        // No separator is added, so ("a","b") gives EXEC sp_rename a , b with the names unquoted.
        return StringUtils.join(new String[]{"EXEC sp_rename ", currentName," , ",newName});
    }
    
    @Override
    public String concat(String... values){
        // SQL Server concatenates strings with +, so ("a","b","c") gives a + b + c.
        return StringUtils.join(values, " + ");
    }
    
    @Override
    public String getRenameColumnQuery(String tableName, String oldName, String newName){
        // sp_rename takes the column as 'table.old' and the new bare name, with 'COLUMN' as the
        // object type.
        return "EXEC sp_RENAME '" + escapeLiteral(tableName) + "." + escapeLiteral(oldName) + "' , '"
                + escapeLiteral(newName) + "', 'COLUMN'";
    }
    
    @Override
    public String getSelectPartForAdvancedSearchContractor() {
        // STUFF removes the leading ", " (two characters) from the ResourceIds joined by FOR XML
        // PATH for the outer activities row. UNION ALL adds the activity's own resourceid when
        // STATE has that code. EXCEPT SELECT NULL removes NULL rows and, because EXCEPT is
        // distinct, also duplicates.
        return " (SELECT STUFF(" 
        + "( SELECT ', ' + ResourceId FROM AssignmentsTable WHERE ActivityId = activities.id FOR XML PATH('')), "
        +"1, 2, '' ) " 
        +" UNION ALL "
        +"SELECT resourceid FROM  activities act WHERE activities.id = act.id and STATE = 1000007 "
        + "EXCEPT "
        + "SELECT NULL) as taskUser ";
    }

    @Override
    public String getSelectPartForTableVariableAdvancedSearch(String variableName, boolean isActivitySearch, boolean orderById) {
        // This is a correlated subquery over Results_CTE against the outer alias result, joined on
        // procid or, for activity searches, on activityid. STUFF removes the first ';'.
        String whereStatement = "where result.procid = Results_CTE.procid";
        if (isActivitySearch) {
            whereStatement = "where result.activityid = Results_CTE.activityid";
        }
        return "STUFF((" +
        "SELECT ';' + " + variableName + " FROM Results_CTE  " + whereStatement +
        " FOR XML PATH('')), 1, 1, '' ) as " + variableName;
                
    }
    
    @Override
    public String convertedToIntegerStatement(String variable) {
        // The LIKE patterns accept digits with an optional leading '-'. Those are cast to
        // bigint, empty strings become NULL, and anything else becomes NULL.
        return "( CASE WHEN " + variable + " = '' THEN NULL "
                +"WHEN " + variable + " NOT LIKE '%[^-0-9]%' AND " + variable + " NOT LIKE '_%-%' AND "
                + variable + " LIKE '%[0-9]%' THEN cast(" + variable + " as bigint) "
                + "ELSE NULL END )";
    }

    @Override
    public String convertedToDoubleStatement(String variable) {
        // This works like the integer version but also allows '.' and rejects two dots. So '-.5'
        // gives -0.5, '1.2.3' gives NULL, and '.' gives NULL.
        return "( CASE WHEN " + variable + " = '' THEN NULL "
                + "WHEN " + variable + " NOT LIKE '%[^-0-9.]%' AND " + variable + " NOT LIKE '_%-%' AND "
                + variable + " NOT LIKE '%.%.%' AND " + variable + " LIKE '%[0-9]%' THEN cast(" + variable + " as float) "
                + "ELSE NULL END )";
    }
    
    @Override
    public String convertedToIntegerOrderByStatement(String variable) {
        // These are the same tests as convertedToIntegerStatement, but empty and non-numeric
        // values become 0 instead of NULL, so they sort together with zero.
        return "( CASE WHEN " + variable + " = '' THEN 0 "
                +"WHEN " + variable + " NOT LIKE '%[^-0-9]%' AND " + variable + " NOT LIKE '_%-%' AND "
                + variable + " LIKE '%[0-9]%' THEN cast(" + variable + " as bigint) "
                + "ELSE 0 END )";
    }

    @Override
    public String convertedToDoubleOrderByStatement(String variable) {
        // These are the double tests, but empty and non-numeric values become 0.0 instead of NULL.
        return "( CASE WHEN " + variable + " = '' THEN 0.0 "
                + "WHEN " + variable + " NOT LIKE '%[^-0-9.]%' AND " + variable + " NOT LIKE '_%-%' AND "
                + variable + " NOT LIKE '%.%.%' AND " + variable + " LIKE '%[0-9]%' THEN cast(" + variable + " as float) "
                + "ELSE 0.0 END )";
    }

    @Override
    public int getMaxNumberOfInClauseParameters() {
        return 2000;
    }

    @Override
    public String getColumnLengthQuery(String tableName, String columnName) {
        return "SELECT CHARACTER_MAXIMUM_LENGTH AS COLUMN_SIZE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '"
                + escapeLiteral(tableName) + "' AND COLUMN_NAME = '" + escapeLiteral(columnName) + "'";
    }

    @Override
    public Integer defaultMaxColumnLength() {
        // 512*1024*1024 - 1 = 536,870,911, which fits in an int.
        return 512*1024*1024 - 1;
    }
    
    @Override
    public String getCommaSeperatedResourcesAssignedToActivity() {
        // STUFF removes the first ','. The NOLOCK hint is inserted only when the system parameter
        // enables it.
        return "(SELECT STUFF((SELECT ',' + ResourceId FROM AssignmentsTable "+getNolock()+"WHERE ActivityId = activities.id FOR XML PATH('')), 1, 1, '' )) as assignees";
    }

    @Override
    public String getSemicolonSeperatedDelegatesOfActivity() {
        // Each delegation becomes userId,delegatedUser,transferType, and the entries are joined
        // with ';'.
        return "(SELECT STUFF((SELECT ';' + userId + ',' + delegatedUser + ',' + transferType FROM pm_delegatedactivities "+getNolock()+"WHERE activityId = activities.id FOR XML PATH('')), 1, 1, '' )) as delegates";
    }

	@Override
	public String getActivatedGreaterThanMinTime(String parameterAlias) {
		// The alias becomes a named parameter, so "minTime" gives > :minTime. The result is a 1 or
		// 0 flag.
		return String.format("CASE WHEN activities.activated > :%s THEN 1 ELSE 0 END", parameterAlias);
	}

	@Override
	public SQLWarning updateStatistics(Connection connection) throws SQLException {
		// Try-with-resources closes the result set and both statements in reverse order, even on
		// failure.
		try (PreparedStatement tablesStatement =
				connection.prepareStatement("SELECT QUOTENAME(TABLE_SCHEMA) + '.' + QUOTENAME(TABLE_NAME) AS TABLE_NAME"
						+ " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'");
				Statement updateStatisticsStatement = connection.createStatement();
				ResultSet tablesResultSet = tablesStatement.executeQuery()) {
			while (tablesResultSet.next()) {
				String tableName = tablesResultSet.getString("TABLE_NAME");
				// The table name is schema-qualified and quoted by QUOTENAME. Only base tables
				// from INFORMATION_SCHEMA.TABLES are included.
				updateStatisticsStatement.addBatch("UPDATE STATISTICS " + tableName);
			}
			// All UPDATE STATISTICS commands run in one batch. Only warnings from the batch
			// statement are returned.
			updateStatisticsStatement.executeBatch();
			return updateStatisticsStatement.getWarnings();
		}
	}

	@Override
	public String getAddMultipleColumnsQuery(List<String> columnTypeParts, String tableName) {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("ALTER TABLE ");
		queryBuilder.append(tableName);
		queryBuilder.append(' ');
		// The add-column string comes from the configured Hibernate dialect. For example, with
		// "add" and parts ["a int","b varchar(10)"] the result is ALTER TABLE t add a int, b
		// varchar(10);
		queryBuilder.append(HibernateUtil.getDialect().getAddColumnString());
		String columns = columnTypeParts.stream()
				.map(queryPart -> " " + queryPart)
				.collect(Collectors.joining(","));
		queryBuilder.append(columns);
		queryBuilder.append(";");
		return queryBuilder.toString();
	}

	@Override
	public CollationSettings getDatabaseCollationSettings(Connection connection) throws SQLException {
		final String dataBaseName = connection.getCatalog();
		// Reads the collation of the connection's current catalog as varchar(100).
		final String sql = "SELECT convert(varchar(100),DATABASEPROPERTYEX('" + escapeLiteral(dataBaseName) + "','collation')) AS Collation";
		final PreparedStatement statement = connection.prepareStatement(sql);
		final ResultSet resultSet = statement.executeQuery();
		try(final PreparedStatement closeableStatement = statement;
			final ResultSet closeableResultSet = resultSet) {
			String collation = "";
			if (resultSet.next()) {
				collation = resultSet.getString("Collation");
				// The collation must equal a MssqlSupportedCollation constant name exactly. No row
				// or a null collation falls through to (false,false).
				if (EnumUtils.isValidEnum(MssqlSupportedCollation.class, collation)) {
					return new CollationSettings(true, true);
				}
			}
		}
		return new CollationSettings(false, false);
	}

	private static String escapeLiteral(final String value) {
		// Doubles each single quote, so O'Brien becomes O''Brien inside a quoted literal.
		return StringUtils.replace(value, "'", "''");
	}
}
