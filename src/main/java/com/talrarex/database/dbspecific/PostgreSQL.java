/*
 * Builds PostgreSQL-specific SQL text for a database-neutral interface. Each method splices the
 * names or values it is given straight into a query, a statement fragment or DDL text, and returns
 * that string for the caller to run. The table-creating methods return a sequence statement before
 * a table statement, and they must run in that order because the table's id column defaults to
 * nextval of that sequence. Apart from two constant query texts there is no shared state. The
 * add-columns builder reads the keyword from the current Hibernate dialect, and updateStatistics
 * executes a command on a live connection.
 */
package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.HibernateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.enhydra.shark.xpdl.elements.BasicType;

/**
 * There are no instance fields, and every date formatter is created inside its own call, so
 * nothing is carried from one call to the next.
 */
public class PostgreSQL extends AbstractNativeSql implements NativeSql {
    
    // query part specific for PostgreSQL used to get current timestamp value in milliseconds
    private static final String CURRENT_TIMESTAMP_IN_MILLISECONDS_QUERY_PART = "EXTRACT(EPOCH FROM current_timestamp)*1000";
    
    // character columns of public base tables that may hold user names
    private static final String TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY = "SELECT c.table_name AS table_name, c.column_name AS column_name FROM information_schema.columns c "
            + "JOIN information_schema.tables t "
            + "ON (c.table_name = t.table_name AND c.table_schema = t.table_schema) "
            + "WHERE ("
            + "(lower(c.table_name) LIKE '%pm_idx%') OR "
            + "(lower(c.column_name) LIKE '%user%') OR "
            + "(lower(c.column_name) LIKE '%requester%') OR "
            + "(lower(c.column_name) LIKE '%resource%') "
            + "OR (lower(c.column_name) LIKE '%char%') "
            + "OR (lower(c.column_name) LIKE '%recipient%') OR "
            + "(lower(c.column_name) LIKE '%object%') OR "
            + "(lower(c.column_name) LIKE '%author%') OR "
            + "(lower(c.column_name) LIKE '%uploader%') OR "
            + "(lower(c.column_name) LIKE '%receiver%') OR "
            + "(lower(c.column_name) LIKE '%owner%')"
            + ") AND c.udt_name IN ('char', 'bpchar', 'varchar', 'nchar', 'nvarchar') "
            + "AND c.character_maximum_length >= 100 "
            + "AND t.table_type = 'BASE TABLE' AND t.table_schema = 'public'";

    @Override
    public String getCaseInsensitiveComparisonQueryPart(String value) {
        // "upper(" plus ")" is exactly 7 characters, so the builder never grows; for value name
        // the result is upper(name), and applying it to both sides of a comparison makes the match
        // case-insensitive.
        StringBuilder queryPart = new StringBuilder(7 + value.length());
        queryPart.append("upper(");
        queryPart.append(value);
        queryPart.append(')');
        
        return queryPart.toString();
    }

    @Override
    public String getColumnExistsQuery(String tableName, String columnName) {
        // Both sides are upper-cased on the server, so a name passed as MyTable still matches the
        // lowercase form PostgreSQL stores for unquoted identifiers; the query yields one row if
        // the column exists and none otherwise. The capacity is only a sizing hint, since the
        // builder grows if it is exceeded.
        StringBuilder query = new StringBuilder(108 + tableName.length() + columnName.length());
        query.append("SELECT 1 FROM information_schema.columns WHERE upper(table_name)=upper('");
        query.append(tableName);
        query.append("') AND upper(column_name)=upper('");
        query.append(columnName);
        query.append("')");
        
        return query.toString();
    }

    @Override
    public String[] getCreateDocumentsClassTableQueries(String documentsClassId) {
        // For documentsClassId 5 this yields CREATE SEQUENCE pm_idx0005_id_seq and then CREATE
        // TABLE pm_idx0005, whose id defaults to nextval of that sequence, so the statements must
        // be executed in array order.
        List<String> results = new ArrayList<>();
        
        StringBuilder sequenceCreateQuery = new StringBuilder("CREATE SEQUENCE pm_idx000");
        sequenceCreateQuery.append(documentsClassId);
        sequenceCreateQuery.append("_id_seq");
        
        results.add(sequenceCreateQuery.toString());
        
        StringBuilder tableCreateQuery = new StringBuilder();
        tableCreateQuery.append("CREATE TABLE pm_idx000");
        tableCreateQuery.append(documentsClassId);
        tableCreateQuery.append(" (id int8 DEFAULT nextval('pm_idx000");
        tableCreateQuery.append(documentsClassId);
        tableCreateQuery.append("_id_seq') PRIMARY KEY, fileid int8 UNIQUE, expiretion_date timestamp, expired integer DEFAULT 0)");
        
        results.add(tableCreateQuery.toString());
        
        return results.toArray(new String[0]);
    }

    @Override
    public String[] getCreateIndicesTableQueries(String tableName, String[] columnNames, BasicType[] columnTypes) throws IllegalArgumentException {
        // Names and types are paired by index, so arrays of different lengths would leave a column
        // without a type or read past the end of the names.
        if(columnNames.length != columnTypes.length) {
            throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny niż rozmiar tablicy z typami.");
        }
        
        // result[0] creates the sequence that the id default in result[1] refers to, so it has to
        // run first.
        String[] result = new String[2];
        
        StringBuilder sequenceCreateQuery = new StringBuilder("CREATE SEQUENCE ");
        sequenceCreateQuery.append(tableName);
        sequenceCreateQuery.append("_id_seq");
        
        result[0] = sequenceCreateQuery.toString();
        
        StringBuilder tableCreateQuery = new StringBuilder();
        tableCreateQuery.append("CREATE TABLE ");
        tableCreateQuery.append(tableName);
        tableCreateQuery.append(" ( id int8 DEFAULT nextval('");
        tableCreateQuery.append(tableName);
        tableCreateQuery.append("_id_seq') PRIMARY KEY, processId varchar(1024)");
        
        // Each column's SQL type comes from the BasicType's type string: INTEGER becomes int8,
        // FLOAT becomes float8, and any other type becomes varchar(4000). For example, names
        // amount and note with types INTEGER and any other type append ", amount int8, note
        // varchar(4000)".
        for(int i = 0; i < columnNames.length; i++) {
            tableCreateQuery.append(", ");
            tableCreateQuery.append(columnNames[i]);
            
            if(columnTypes[i].getType().equals("INTEGER")) {
                tableCreateQuery.append(" int8");
            }
            else if(columnTypes[i].getType().equals("FLOAT")) {
                tableCreateQuery.append(" float8");
            }
            else {
                tableCreateQuery.append(" varchar(4000)");
            }
        }
        
        tableCreateQuery.append(')');
        
        result[1] = tableCreateQuery.toString();
        
        return result;
    }

    @Override
    public String getCreateSequenceQuery(String sequenceName, int initialValue, int incrementValue) {
        // MINVALUE 0 allows a start of 0, which PostgreSQL's default minimum of 1 for ascending
        // sequences would reject; ("seq", 0, 1) gives CREATE SEQUENCE seq INCREMENT BY 1 MINVALUE
        // 0 START WITH 0.
        StringBuilder query = new StringBuilder(45 + sequenceName.length());
        query.append("CREATE SEQUENCE ");
        query.append(sequenceName);
        query.append(" INCREMENT BY ");
        query.append(incrementValue);
        query.append(" MINVALUE 0");
        query.append(" START WITH ");
        query.append(initialValue);
        
        return query.toString();
    }

    @Override
    public String getCurrentSequenceValueQuery(String sequenceName) {
        StringBuilder query = new StringBuilder(30 + sequenceName.length());
        // Reads last_value from the sequence relation rather than calling currval(), which fails
        // in a session that has not yet called nextval; the alias keeps the column named currval.
        query.append("SELECT last_value AS currval FROM ");
        query.append(sequenceName);
        
        return query.toString();
    }

    @Override
    public String getCurrentTimestampInMillisecondsQueryPart() {
        return CURRENT_TIMESTAMP_IN_MILLISECONDS_QUERY_PART;
    }

    @Override
    public String getDropSequenceQuery(String sequenceName) {
        StringBuilder query = new StringBuilder(25 + sequenceName.length());
        // IF EXISTS turns dropping a missing sequence into a no-op instead of an error.
        query.append("DROP SEQUENCE IF EXISTS ");
        query.append(sequenceName);
        
        return query.toString();
    }

    @Override
    public String getNextSequenceValueQuery(String sequenceName) {
        StringBuilder query = new StringBuilder(30 + sequenceName.length());
        // nextval advances the sequence and returns the new value through a plain SELECT, which
        // matches isNextSequenceValueQueryAProcedureCall answering false.
        query.append("SELECT nextval('");
        query.append(sequenceName);
        query.append("') AS nextval");
        
        return query.toString();
    }

    @Override
    public String getResetSequenceValueQuery(String sequenceName) {
        StringBuilder query = new StringBuilder(31 + sequenceName.length());
        // The two-argument setval marks the value as already used, so after this the next nextval
        // returns 1 plus the increment, e.g. 2 with increment 1; being a SELECT, it matches
        // isResetSequenceValueQueryAnUpdate returning false.
        query.append("SELECT setval('");
        query.append(sequenceName);
        query.append("', 1) AS setval");
        
        return query.toString();
    }

    @Override
    public String getSequenceExistsQuery(String sequenceName) {
        StringBuilder query = new StringBuilder(63 + sequenceName.length());
        // relkind 'S' restricts pg_class to sequences, and lower() on the argument matches the
        // lowercase names PostgreSQL stores for unquoted identifiers.
        query.append("SELECT 1 FROM pg_class WHERE relkind='S' AND relname=lower('");
        query.append(sequenceName);
        query.append("')");
        
        return query.toString();
    }

    @Override
    public String getTableExistsQuery(String tableName) {
        StringBuilder query = new StringBuilder(74 + tableName.length());
        // Upper-casing both sides matches the name regardless of case, and no schema condition is
        // applied.
        query.append("SELECT 1 FROM information_schema.tables WHERE upper(table_name)=upper('");
        query.append(tableName);
        query.append("')");
        
        return query.toString();
    }

    @Override
    public String getTablesAndColumnsForUsernameChangeQuery() {
        return TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY;
    }

    @Override
    public String getTimestampQueryPart(Date date) {
        // Formatted in the JVM's default time zone with seconds dropped, so 14:05:37 is written as
        // 14:05.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");
        return "TIMESTAMP '" + dateFormat.format(date) + "'"; 
    }

    @Override
    public String getTimestampWithSecondsQueryPart(Date date) {
        // Same as the minute version, but seconds are kept, so 14:05:37 stays 14:05:37.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        return "TIMESTAMP '" + dateFormat.format(date) + "'"; 
    }

    @Override
    public boolean isNextSequenceValueQueryAProcedureCall() {
        return false;
    }

    @Override
    public boolean isResetSequenceValueQueryAnUpdate() {
        return false;
    }

    @Override
    public String convertedToCharStatement(String variable) {
        // Casting to character varying lets numeric or date columns be compared or concatenated as
        // text.
        return "cast(" + variable + " as character varying)";
    }
    
    @Override
    public String[] createIndexes(String tableName, String... columnName){
        // One CREATE INDEX is built per column, named i_<table>_<column>; ("t", "id", "processid")
        // gives CREATE INDEX i_t_id ON t(id) and CREATE INDEX i_t_processid ON t(processid). An
        // empty column list yields an empty array.
        String[] SQLs = new String[columnName.length];
        for (int i = 0; i < columnName.length; i++) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE INDEX ").append("i_").append(tableName).append("_").append(columnName[i]).append(
                    " ON ").append(tableName).append("(").append(columnName[i]).append(")");
            SQLs[i] = sb.toString();
        }
        return SQLs;
    }

    @Override
    public String[] getColumnsToIndexForCreateIdxTable() {
        // These match the id and processId columns made by getCreateIndicesTableQueries; processId
        // is unquoted there, so PostgreSQL stores it as processid.
        return new String[] {"id", "processid"};
    }
    
    @Override
    public String getLimitQuery(String query, int limit) {
        // LIMIT is appended after the whole text, so the query passed in must not already end with
        // its own LIMIT or a semicolon.
        return query + " limit " + limit;
    }

    @Override
    public String getNolock() {
        // The fragment is empty, so splicing it after a table name adds nothing to the FROM
        // clause.
        return "";
    }

    @Override
    public String getUserFullName() {
        // The surrounding spaces let the fragment sit between other tokens; with ||, a NULL first
        // or last name makes the whole value NULL.
        return " firstname || ' ' || lastname ";
    }
    
    @Override
    public long getVarcharLength() {
        return 4000;
    }
    
    @Override
    public String getDatabaseName(String connectionUrl) {
        // Group 4 is the database name, after the host (group 1) and the optional :port (group 3).
        // find() ignores anything after the match, so a URL ending /appdb?ssl=true yields appdb. A
        // URL of another form returns null.
        Matcher m = Pattern.compile("jdbc:postgresql://((\\d|\\.|\\w|-|_)+)(:[0-9]+)?/((\\d|_|\\w)+)").matcher(connectionUrl);
        if (m.find()) {
            return m.group(4);
        }
        return null;
    }

    @Override
    public String getSelectPartForAdvancedSearchContractor() {
        // The inner subquery joins the activity's assignment resource ids with ', ', and the UNION
        // adds the activity's own resourceid, dropping duplicates. Ordering with nulls last and
        // keeping one row gives the alphabetically first non-null candidate, or NULL if both are
        // null.
        return  " (SELECT   (SELECT array_to_string(array_agg(assignmentstable.resourceid),', ')   "+
                " FROM assignmentstable WHERE assignmentstable.activityid = activities.id   "+  
                " group by assignmentstable.activityprocessid)  "+
                " UNION   " +
                " ( SELECT activities.resourceid) ORDER BY 1 NULLS LAST LIMIT 1) as taskUser ";
    }
    
    @Override
    public String getSelectPartForTableVariableAdvancedSearch(String variableName, boolean isActivitySearch, boolean orderById) {
        // The values are aggregated in id order and joined with ';' under an alias equal to
        // variableName, so the enclosing query must group its rows.
        return " ( array_to_string(array_agg(" + variableName + " order by id ),';'))  as " + variableName;
    }
    
    @Override
    public String convertedToIntegerStatement(String variable) {
        // The value becomes NULL when it is the empty string or is not made only of digits after
        // an optional '-'. Only such strings go on to the bigint cast.
        return "(" +
                " CASE WHEN " + variable + " = '' THEN NULL WHEN " + variable + " ~ '^-?[0-9]+$' THEN cast(" + variable + " as bigint) ELSE NULL" +               
               " END )";
    }
    
    @Override
    public String convertedToDoubleStatement(String variable) {
         // Same scheme as the integer conversion, with a pattern that also allows one decimal
         // point, so the double cast gets only plain decimal numbers.
         return "(" +
                " CASE WHEN " + variable + " = '' THEN NULL WHEN " + variable + " ~ '^-?([0-9]+[.]?[0-9]*|[.][0-9]+)$' THEN cast(" + variable + " as double precision) ELSE NULL" +               
               " END )";
    }

    @Override
    public String convertedToIntegerOrderByStatement(String variable) {
        // Unlike the filtering conversion, empty or non-numeric text becomes 0 rather than NULL,
        // so sorting places it among real zeros: 'abc' sorts as 0 and '-12' as -12.
        return "(" +
                " CASE WHEN " + variable + " = '' THEN 0 WHEN " + variable + " ~ '^-?[0-9]+$' THEN cast(" + variable + " as bigint) ELSE 0" +               
               " END )";
    }
    
    @Override
    public String convertedToDoubleOrderByStatement(String variable) {
         // Uses the same scheme with 0.0: '.5' and '3.' pass the pattern, while '1e3' and '1,5'
         // sort as 0.0.
         return "(" +
                " CASE WHEN " + variable + " = '' THEN 0.0 WHEN " + variable + " ~ '^-?([0-9]+[.]?[0-9]*|[.][0-9]+)$' THEN cast(" + variable + " as double precision) ELSE 0.0" +               
               " END )";
    }
    
    @Override
    public int getMaxNumberOfInClauseParameters() {
       return 32667;
    }

    @Override
    public String getColumnLengthQuery(String tableName, String columnName) {
        // The table name is lowercased to match stored identifiers, but the column name is
        // compared as given, so it must be passed in lowercase; CHARACTER_MAXIMUM_LENGTH is NULL
        // for non-character columns.
        return "SELECT CHARACTER_MAXIMUM_LENGTH AS COLUMN_SIZE " +
		"FROM INFORMATION_SCHEMA.COLUMNS " +
		"WHERE TABLE_NAME = '" + tableName.toLowerCase()+"' " +
		"AND COLUMN_NAME = '"  + columnName+"'"; 
    }
    
    @Override
    public Integer defaultMaxColumnLength() {
        return 0xFFFFFFF;
    }    
    
    @Override
    public String getCommaSeperatedResourcesAssignedToActivity() {
        // This is a correlated subquery, so the outer query must expose activities; ids are joined
        // with ',' and no space, giving NULL when there are no assignments.
        return "(SELECT ARRAY_TO_STRING( ARRAY_AGG(assignmentstable.resourceid), ',') FROM assignmentstable WHERE assignmentstable.activityId = activities.id) as assignees";
    }
    
    @Override
    public String getSemicolonSeperatedDelegatesOfActivity() {
        // Each delegation becomes userid,delegateduser,transfertype, and entries are joined with
        // ';', so two rows give a,b,1;c,d,2. An entry with any NULL part becomes NULL, and
        // array_to_string omits it.
        return "(SELECT ARRAY_TO_STRING( ARRAY_AGG(pm_delegatedactivities.userid || "+
                "',' || "+
                "pm_delegatedactivities.delegateduser || ','  "+
                "|| pm_delegatedactivities.transfertype), ';') FROM pm_delegatedactivities WHERE pm_delegatedactivities.activityId = activities.id) as delegates";
    }
    
    @Override
    public String getActivatedGreaterThanMinTime(String parameterAlias) {
        // Produces a named placeholder, e.g. alias minTime gives activities.activated > :minTime,
        // and the caller binds the value under that name.
        return String.format("activities.activated > :%s",parameterAlias);
    }
    
    @Override
    public SQLWarning updateStatistics(Connection connection) throws SQLException {
        // VACUUM cannot run inside a transaction block, so the connection must be in autocommit
        // mode. Warnings are read from this statement after execution. The statement is closed
        // after the warnings are read.
        try (PreparedStatement preparedStatement = connection.prepareStatement("VACUUM ANALYZE;")) {
            preparedStatement.execute();
            // JDBC returns null here when the command raised no warnings.
            return preparedStatement.getWarnings();
        }
    }

    @Override
    public String getAddMultipleColumnsQuery(List<String> columnTypeParts, String tableName) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("ALTER TABLE ");
        queryBuilder.append(tableName);

        // The add-column keyword is taken from the dialect for each part, and the parts are
        // comma-joined. If the dialect returns add column, ["a int8", "b text"] on table t gives
        // ALTER TABLE t add column a int8, add column b text; while an empty list leaves ALTER
        // TABLE t;.
        String columns = columnTypeParts.stream()
                .map(queryPart -> " " + HibernateUtil.getDialect().getAddColumnString() + " " + queryPart)
                .collect(Collectors.joining(","));
        queryBuilder.append(columns);

        queryBuilder.append(";");

        return queryBuilder.toString();
    }
}
