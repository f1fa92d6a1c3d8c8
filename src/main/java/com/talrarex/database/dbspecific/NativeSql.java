package com.talrarex.database.dbspecific;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.BasicType;

/**
 * Interface containing methods for creating native SQL queries for different
 * types of database engines.
 */
public interface NativeSql extends NativeSequence {
    /**
     * Interface fields are implicitly public, static and final, so this one logger is shared by
     * every implementation and by any caller that refers to NativeSql.LOG.
     */
    static final Logger LOG = Logger.getLogger(NativeSql.class);

    /**
     * Returns "uppercase" function for the value
     * 
     * @param value
     *            String for uppercase
     * @return uppercase on value
     */
    public String getCaseInsensitiveComparisonQueryPart(String value);

    /**
     * Returns native query for checking if given column exists in given table.
     * 
     * @param tableName
     *            table name to check
     * @param columnName
     *            column name to check
     * @return query that should return resultset with at least one row of
     *         column if given column exists in given table
     */
    public String getColumnExistsQuery(String tableName, String columnName);

    /**
     * Returns table creation statements for documents class tables.
     * 
     * @param documentsClassId
     *            identifier of documents class
     * @return array containing statements for creating documents class table
     */
    public String[] getCreateDocumentsClassTableQueries(String documentsClassId);

    /**
     * Returns table creation statements for table for storing indices with
     * given columns.
     * 
     * @param tableName
     *            name of table to create
     * @param columnNames
     *            names of index columns
     * @param columnTypes
     *            types of index columns
     * @return array containing statements for creating indices table
     * @throws IllegalArgumentException
     *             when arrays have different sizes
     */
    public String[] getCreateIndicesTableQueries(String tableName, String[] columnNames,
            BasicType[] columnTypes)
            throws IllegalArgumentException;

    /**
     * Returns current timestamp with millisecond precision.
     * 
     * @return sql part expression that returns an integer value of current
     *         timestamp precise to milliseconds
     */
    public String getCurrentTimestampInMillisecondsQueryPart();

    /**
     * Returns expression that recognizes date in database
     * <p>
     * Example:
     * 
     * <pre>
     * Oracle: TO_TIMESTAMP('2014-01-15 12:23','YYYY-MM-DD HH24:MI'),
     * </pre>
     * 
     * @param date
     *            date to convert
     * @return sql string for recognizing date in database.
     */
    public String getTimestampQueryPart(Date date);

    /**
     * Returns expression that recognizes date in database, with seconds.
     * <p>
     * Example:
     * 
     * <pre>
     * Oracle: TO_TIMESTAMP('2014-01-15 12:23:11','YYYY-MM-DD HH24:MI:SS'),
     * </pre>
     * 
     * @param date
     *            date to convert
     * @return sql string for recognizing date in database with seconds.
     */
    public String getTimestampWithSecondsQueryPart(Date date);
    
    /**
     * Returns native query for checking if given table exists.
     * 
     * @param tableName
     *            table name to check
     * @return query that should return resultset with at least one row of
     *         column if given table exists
     */
    public String getTableExistsQuery(String tableName);

    /**
     * Returns given variable converted to character type in native SQL.
     * 
     * @param variable variable to convert
     * @return converted to character statement in native SQL
     */
    public String convertedToCharStatement(String variable);

    /**
     * Returns one CREATE INDEX statement per given column name, in the order given, so an empty
     * varargs list yields an empty array and no statements to run.
     */
    public String[] createIndexes(String tableName, String... columnName);

    /**
     * Names the columns that are indexed after an indices table is created; the result is meant to
     * be passed on as the column list of createIndexes.
     */
    public String[] getColumnsToIndexForCreateIdxTable();
    
    /**
     * Returns SQL query for selecting given amount of results from entities table.
     * 
     * @param sql
     *             basic builded query
     * @param limit
     *             limit for results
     * @return string containing basic SQL query with addition for limiting 
     *             amount of results
     */
    public String getLimitQuery(String sql, int limit);
    
    /**
     * Returns the select query for getting all table's and column's names for given database.
     * 
     * @return select query that returns table's and column's names of character columns
     * with specific names and length
     */
    public String getTablesAndColumnsForUsernameChangeQuery();
    
    /**
     * Returns the table function allowing non-transactional reads.
     * 
     * @return nolock parameter for particular database
     */
    public String getNolock();
    
    /**
     * Returns the SQL function for concatenating the first name and last name of user.
     * 
     * @return the SQL function for concatenating the first name and last name of user
     */
    public String getUserFullName();

    /**
     * Returns the maximum length of varchar field.
     * 
     * @return varchar field length for particular database
     */
    public long getVarcharLength();
    
    /**
     * Extract database name from given connection url.
     * 
     * @param connectionUrl string with jdbc connection to database, from which database name has to be extracted
     * @return extracted database name from given connection url
     */
    public String getDatabaseName(String connectionUrl);
    
    /**
     * Returns value of boolean for particular engine's native SQL.
     * 
     * @param value value to convert
     * @return native value of boolean for particular database
     */
    public String getBooleanValue(boolean value);
    
    /**
     * Returns the query for renaming table for particular database.
     * 
     * 
     * @param oldName old table name
     * @param newName new table name
     * @return query string for renaming table
     */
    public String getRenameTableQuery(String oldName, String newName);
    
    /**
     * Returns string containing concatenated values.
     * 
     * @param values values to concat
     * @return concated string from values (concat(a, b, c), for oracle (a || b || c)
     */
    public String concat(String... values);

    /**
     * Returns the query for renaming column in table for particular database.
     * 
     * 
     * @param tableName the name of the table containing the column to rename
     * @param oldName old column name
     * @param newName new column name
     * @return query string for renaming column in table
     */
    public String getRenameColumnQuery(String tableName, String oldName, String newName);

    /**
     * Returns string with select part of contractor column for advanced search in shared workspace.
     * 
     * @return string with select part of contractor column for advanced search in shared workspace
     */
    public String getSelectPartForAdvancedSearchContractor();

    /**
     * Returns select part for table variable search for advanced search queries.
     * 
     * @param variableName name of variable
     * @param isActivitySearch indicates, if search is activity search (if not, then search is process instance search)
     * @param orderById determines if returned query will be ordered by id or by variable value
     * @return select part for table variable search for advanced search queries
     */
    public String getSelectPartForTableVariableAdvancedSearch(String variableName, boolean isActivitySearch, boolean orderById);

    /**
     * Returns converted to Integer statement as part of SELECT query in native SQL 
     * (depending on database engine).
     * 
     * @param variable variable to convert
     * @return converted to Integer statement in native SQL
     */
    public String convertedToIntegerStatement(String variable);

    /**
     * Returns converted to Double statement as part of SELECT query in native SQL 
     * (depending on database engine).
     * 
     * @param variable variable to convert
     * @return converted to Double statement in native SQL
     */
    public String convertedToDoubleStatement(String variable);

    /**
     * Returns max number of in clause parameters for query.
     * 
     * @return max number of in clause parameters for query
     */
    public int getMaxNumberOfInClauseParameters();

    /**
     * Return converted to Integer statement as part of 'order by' statement of SELECT query in native SQL 
     * (depending on database engine).
     * 
     * @param variable variable to convert
     * @return converted to Integer statement in native SQL
     */
    public String convertedToIntegerOrderByStatement(String variable);
    
    /**
     * Return converted to Double statement as part of 'order by' statement of SELECT query in native SQL 
     * (depending on database engine).
     * 
     * @param variable variable to convert
     * @return converted to Double statement in native SQL
     */
    public String convertedToDoubleOrderByStatement(String variable);
    
    /**
     * Wraps query in bulked queries for database depending on vendor.
     * 
     * @param query query which have to be wrapped
     * @return SQL instructions wrapped with proper statements if needed
     */
    public String wrapBulkedQueries(String query);
    
    /**
     * Returns query for getting length of particular column of table.
     * 
     * @param tableName table containing column name
     * @param columnName column's name
     * @return query for getting length of particular column of table
     */
    public String getColumnLengthQuery(String tableName, String columnName);
    
    /**
     * Returns default max column length for particular database
     * @return default max column length for particular database
     */
    public Integer defaultMaxColumnLength();
    
    /**
     * Returns part of query responsible for comma separated resources assigned to activity.
     * 
     * @return part of query responsible for comma separated resources assigned to activity
     */
    public String getCommaSeperatedResourcesAssignedToActivity();
    
    /**
     * Returns part of query responsible for semicolon separated delegates of activity.
     * 
     * @return part of query responsible for semicolon separated delegates of activity
     */
    public String getSemicolonSeperatedDelegatesOfActivity();

    /**
     * Returns part of query that check if activated field is greater than value given in parameter.
     * 
     * @param parameterAlias alias of parameter storing min value to compare
     * @return part of query that check if activated field is greater than value given in parameter
     */
    public String getActivatedGreaterThanMinTime(String parameterAlias);
    
    /**
     * Updates statistics in database
     * 
     * @param connection connection to database that have to be recalculated
     * @throws SQLException when updating statistics fails
     * @return warnings reported by the database
     */
    public SQLWarning updateStatistics(Connection connection) throws SQLException;
    
    /**
     * Returns query for adding multiple columns to specified table.
     * 
     * @param columnTypeParts list containing parts of queries with columnName and column type separated by space
     * @param tableName name of table to add columns
     * @return query for adding multiple columns to specified table
     */
    public String getAddMultipleColumnsQuery(List<String> columnTypeParts, String tableName);

    /**
     * Get settings that are used to compare columns.
     * 
     * @param connection connection to database
     * @return settings that are used to compare columns
     * @throws SQLException when reading settings fails
     */
    public CollationSettings getDatabaseCollationSettings(Connection connection) throws SQLException;
    
    /**
     * Returns proper where clause for variable id when searching for empty values.
     * 
     * @param variableId identifier of variable which should be not null or empty in return WHERE clause
     * @return proper where clause for variable id when searching for empty values
     */
    public String getNotNullOrEmptyWhereClause(String variableId);
}
