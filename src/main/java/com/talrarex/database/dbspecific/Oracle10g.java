/*
 * Builds Oracle SQL text for the rest of the program: DDL for index and documents tables, sequence
 * statements, lookups against the user_* dictionary views, and expression fragments such as casts,
 * LISTAGG aggregations, timestamps and row limits. Table DDL pairs each table with a sequence and
 * a BEFORE INSERT trigger that fills the id column, because the id columns it creates have no
 * auto-increment. Column type names come from the Hibernate dialect, and
 * getCreateIndicesTableQueries also asks the sequence service whether a sequence already exists.
 * Each method that takes a sequenceName shortens names of 30 or more characters with the same hash
 * rule, so callers must pass the same original name to reach the same sequence. updateStatistics
 * is the only method that runs SQL itself.
 */
package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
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
 * Class containing support for Oracle10g engine.
 * 
 */
public class Oracle10g extends AbstractNativeSql implements NativeSql {

    /**
     * Matches table names containing PM_IDX, or column names containing one of the listed
     * fragments. It keeps only character-typed columns at least 100 long and returns table_name
     * and column_name pairs.
     */
    private static final String TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY = 
            "SELECT table_name, column_name "
            + "FROM user_tab_columns "
            + "WHERE ((table_name LIKE '%PM_IDX%') "
            + "OR (column_name LIKE '%USER%') "
            + "OR (column_name LIKE '%REQUESTER%') OR (column_name LIKE '%RESOURCE%') "
            + "OR (column_name LIKE '%CHAR%') OR (column_name LIKE '%RECIPIENT%') "
            + "OR (column_name LIKE '%OBJECT%') OR (column_name LIKE '%AUTHOR%') "
            + "OR (column_name LIKE '%UPLOADER%') OR (column_name LIKE '%RECEIVER%') "
            + "OR (column_name LIKE '%OWNER%')) "
            + "AND data_type IN ('VARCHAR', 'VARCHAR2', 'NVARCHAR2', 'CHAR', 'NCHAR') "
            + "AND data_length >= 100";
    
    /**
     * Builds one trigger named trig_<table>_<column> that takes sequenceName.NEXTVAL only when the
     * inserted value is NULL, so an explicitly supplied id is kept. For example, ("t", "id",
     * "t_id_seq") gives trigger trig_t_id on t. The capacity is only a presizing hint; the builder
     * grows if it is exceeded.
     */
    private static String getCreateTriggerForValueAutoGenerateQuery(
            String tableName, String columnName, String sequenceName) {
        StringBuilder createTriggerQuery = new StringBuilder(151 + 2 * tableName.length() + 3 * columnName.length() + sequenceName.length());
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
        createTriggerQuery.append(" FROM DUAL; END IF; END;");
        return createTriggerQuery.toString();
    }

    @Override
    public String getCaseInsensitiveComparisonQueryPart(String value) {
        StringBuilder queryPart = new StringBuilder(7 + value.length());
        queryPart.append("upper(");
        queryPart.append(value);
        queryPart.append(')');
        return queryPart.toString();
    }

    @Override
    public String getColumnExistsQuery(String tableName, String columnName) {
        // Both sides go through upper, so any letter case in the arguments matches the dictionary
        // entry. The names are inlined into quoted literals rather than bound as parameters.
        StringBuilder query = new StringBuilder(98 + tableName.length() + columnName.length());
        query.append("SELECT 1 FROM user_tab_columns WHERE upper(table_name)=upper('");
        query.append(tableName);
        query.append("') AND upper(column_name)=upper('");
        query.append(columnName);
        query.append("')");
        return query.toString();
    }

    @Override
    public String[] getCreateDocumentsClassTableQueries(String documentsClassId) {
        // The order is sequence, then table, then trigger, and they must be run in that order
        // because the trigger refers to both. For id "7" this gives pm_idx0007_id_seq, table
        // pm_idx0007 and trigger trig_pm_idx0007_id.
        List<String> results = new ArrayList<String>();
        String sequenceName = "pm_idx000" + documentsClassId + "_id_seq";
        StringBuilder createSequenceQuery = new StringBuilder(32 + documentsClassId.length());
        createSequenceQuery.append("CREATE SEQUENCE ");
        createSequenceQuery.append(sequenceName);
        results.add(createSequenceQuery.toString());
        StringBuilder createTableQuery = new StringBuilder(90 + documentsClassId.length());
        createTableQuery.append("CREATE TABLE pm_idx000");
        createTableQuery.append(documentsClassId);
        createTableQuery.append(" (id ");
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
        createTableQuery.append(" PRIMARY KEY, fileid ");
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
        createTableQuery.append(" UNIQUE, expiretion_date ");
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.TIMESTAMP));
        createTableQuery.append(", expired ");
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.INTEGER));
        createTableQuery.append("DEFAULT 0)");
        results.add(createTableQuery.toString());
        results.add(getCreateTriggerForValueAutoGenerateQuery("pm_idx000" + documentsClassId,
                "id", sequenceName));
        return results.toArray(new String[0]);
    }

    @Override
    public String[] getCreateIndicesTableQueries(String tableName, String[] columnNames,
            BasicType[] columnTypes) throws IllegalArgumentException {
        // Each column name needs a matching type at the same index, so unequal lengths are
        // rejected before anything is built.
        if (columnNames.length != columnTypes.length) {
            throw new IllegalArgumentException(
                    "Rozmiar tablicy z nazwami kolumn jest inny niż rozmiar tablicy z typami.");
        }
        // The array holds two slots (table, trigger) when the sequence already exists and three
        // when it must be created first. count is the next free slot, so the table and trigger
        // land after the optional CREATE SEQUENCE.
        SequenceService ss = ServiceFactory.getSequenceService();
        String result[] = new String[2];
        int count = 0;
        String seqName = tableName + "_id_seq";
        if (!ss.sequenceExist(seqName)) {
            result = new String[3];
            StringBuilder createSequenceQuery = new StringBuilder(23 + tableName.length());
            createSequenceQuery.append("CREATE SEQUENCE ");
            createSequenceQuery.append(seqName);
            result[count] = createSequenceQuery.toString();
            count++;
        }
        StringBuilder createTableQuery = new StringBuilder(60 + tableName.length());
        createTableQuery.append("CREATE TABLE ");
        createTableQuery.append(tableName);
        createTableQuery.append(" (id ");
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
        createTableQuery.append(" PRIMARY KEY, processId ");
        // processId is always a 1024-long VARCHAR, whatever the index columns are.
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.VARCHAR,
                1024L, 0, 0));
        for (int i = 0; i < columnNames.length; i++) {
            createTableQuery.append(", ");
            createTableQuery.append(columnNames[i]);
            createTableQuery.append(' ');
            // An INTEGER type becomes BIGINT and FLOAT becomes DOUBLE. Any other type becomes a
            // VARCHAR of getVarcharLength (4000), so a type string that doesn't match exactly
            // falls back to text.
            if (columnTypes[i].getType().equals("INTEGER")) {
                createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
            } else if (columnTypes[i].getType().equals("FLOAT")) {
                createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.DOUBLE));
            } else {
                createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.VARCHAR,
                        getVarcharLength(), 0, 0));
            }
        }
        createTableQuery.append(')');
        result[count] = createTableQuery.toString();
        count++;
        // The trigger uses seqName whether the sequence was created here or already existed.
        result[count] = getCreateTriggerForValueAutoGenerateQuery(tableName, "id", seqName);
        return result;
    }

    @Override
    public String getCreateSequenceQuery(String sequenceName, int initialValue, int incrementValue) {
        // Long names are replaced before building, the same way as in every other sequence method
        // here, so the created name matches later next, reset, exists and drop queries.
        if(isNametooLong(sequenceName))
            sequenceName = hashSequenceName(sequenceName);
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

    private static boolean isNametooLong(String sequenceName) {
		return sequenceName.length() >= 30;
	}

	/**
	 * The name becomes its String hashCode in decimal, with the minus sign turned into '0' and
	 * "seq_" in front. For example, a hash of -12345 gives "seq_012345". The result is at most 15
	 * characters, well under the 30-character threshold.
	 */
	private static String hashSequenceName(String sequenceName) {
		String hashed = Integer.toString(sequenceName.hashCode());
		hashed = hashed.replace("-", "0");
		hashed = "seq_" + hashed;
		return hashed;
	}

	@Override
	public String getCurrentSequenceValueQuery(String sequenceName) {
        if(isNametooLong(sequenceName))
            sequenceName = hashSequenceName(sequenceName);
        StringBuilder query = new StringBuilder(37 + sequenceName.length());
        // Reads last_number from the dictionary instead of CURRVAL, which Oracle allows only after
        // NEXTVAL has been called in the same session.
        query.append("SELECT last_number AS currval FROM USER_SEQUENCES WHERE Upper(sequence_name) = Upper('");
        query.append(sequenceName);
        query.append("')");
        return query.toString();
    }
    
    @Override
    public String getCurrentTimestampInMillisecondsQueryPart() {
        // Subtracting the epoch DATE from the UTC time cast to DATE gives days as a fraction,
        // which is scaled to milliseconds. For example, 1.5 days gives 129,600,000. The DATE cast
        // drops fractional seconds, so the result is a whole number of seconds times 1000.
        return "(CAST(SYSTIMESTAMP AT TIME ZONE 'UTC' AS DATE)-DATE'1970-01-01') * 24 * 3600 * 1000";
    }

    @Override
    public String getDropSequenceQuery(String sequenceName) {
        if(isNametooLong(sequenceName))
            sequenceName = hashSequenceName(sequenceName);
        StringBuilder query = new StringBuilder(15 + sequenceName.length());
        query.append("DROP SEQUENCE ");
        query.append(sequenceName);
        return query.toString();
    }

    @Override
    public String getNextSequenceValueQuery(String sequenceName) {
        if(isNametooLong(sequenceName))
            sequenceName = hashSequenceName(sequenceName);
        StringBuilder query = new StringBuilder(15 + sequenceName.length());
        query.append("SELECT ");
        query.append(sequenceName);
        query.append(".NEXTVAL AS nextval FROM dual");
        return query.toString();
    }

    @Override
    public String getResetSequenceValueQuery(String sequenceName) {
        if(isNametooLong(sequenceName))
            sequenceName = hashSequenceName(sequenceName);
        // The PL/SQL block takes NEXTVAL (say 41) and sets MAXVALUE to it with CYCLE. The next
        // NEXTVAL then wraps to the sequence's MINVALUE, which is 0 for sequences made by
        // getCreateSequenceQuery. Finally it restores NOCYCLE and NOMAXVALUE with CACHE 20.
        StringBuilder query = new StringBuilder(267 + 4 * sequenceName.length());
        query.append("DECLARE int_currval INTEGER; BEGIN SELECT ");
        query.append(sequenceName);
        query.append(".NEXTVAL INTO int_currval FROM dual; EXECUTE IMMEDIATE 'ALTER SEQUENCE ");
        query.append(sequenceName);
        query.append(" CYCLE NOCACHE MAXVALUE '||int_currval; SELECT ");
        query.append(sequenceName);
        query.append(".NEXTVAL INTO int_currval FROM dual; EXECUTE IMMEDIATE 'ALTER SEQUENCE ");
        query.append(sequenceName);
        query.append(" NOCYCLE CACHE 20 NOMAXVALUE'; END;");
        return query.toString();
    }

    @Override
    public String getSequenceExistsQuery(String sequenceName) {
        if(isNametooLong(sequenceName))
            sequenceName = hashSequenceName(sequenceName);
        StringBuilder query = new StringBuilder(59 + sequenceName.length());
        // Only the argument is uppercased; it is compared with sequence_name as stored in the
        // dictionary.
        query.append("SELECT 1 FROM user_sequences WHERE sequence_name=upper('");
        query.append(sequenceName);
        query.append("')");
        return query.toString();
    }

    @Override
    public String getTableExistsQuery(String tableName) {
        StringBuilder query = new StringBuilder(74 + tableName.length());
        query.append("SELECT 1 FROM user_tables WHERE upper(table_name)=upper('");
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
        // A new SimpleDateFormat is made per call because the class is not thread-safe. It formats
        // in the JVM default time zone and drops seconds.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");
        return "TO_TIMESTAMP('" + dateFormat.format(date) + "','YYYY-MM-DD HH24:MI')";
    }

    @Override
    public String getTimestampWithSecondsQueryPart(Date date) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        return "TO_TIMESTAMP('" + dateFormat.format(date) + "','YYYY-MM-DD HH24:MI:SS')";
    }

    /**
     * These flags tell callers how to run the queries: the next-value query is a plain SELECT,
     * while the reset block must be executed as an update.
     */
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
        return variable;
    }
    
    @Override
    public String[] createIndexes(String tableName, String... columnName){
		// Builds one CREATE INDEX per column, named i_<table>_<column>. For example, ("t", "a",
		// "b") gives two statements, and no columns gives an empty array.
		String[] SQLs = new String[columnName.length];
		for(int i=0; i < columnName.length; i++){
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE INDEX ")
			.append("i_")
			.append(tableName)
			.append("_")
			.append(columnName[i])
			.append(" ON ")
			.append(tableName)
			.append("(").append(columnName[i]).append(")");	
			SQLs[i]= sb.toString();
		}
		return SQLs;
	}
    
    @Override
    public String[] getColumnsToIndexForCreateIdxTable() {
    	// processid is the column that getCreateIndicesTableQueries always adds; unquoted
    	// identifiers are case-insensitive in Oracle.
    	return new String[] {"processid"};
    }
    
    @Override
    public String getLimitQuery(String sql, int limit) {
        // A trailing " for update" (11 characters, matched case-insensitively) is cut off and
        // added back after the ROWNUM wrapper, so it applies to the outer query. For example,
        // "select a from t for update" with limit 5 gives "select * from ( select a from t ) where
        // rownum <= 5 for update".
        sql = sql.trim();
        boolean isForUpdate = false;
        if (sql.toLowerCase().endsWith(" for update")) {
            sql = sql.substring(0, sql.length() - 11);
            isForUpdate = true;
        }
        StringBuffer pagingSelect = new StringBuffer( sql.length()+100 );
        pagingSelect.append( "select * from ( " );
        pagingSelect.append( sql );
        pagingSelect.append( " ) where rownum <= " ).append( limit );
        if ( isForUpdate ) {
            pagingSelect.append( " for update" );
        }
        return pagingSelect.toString();
    }
    
    @Override
    public String getRenameColumnQuery(String tableName, String oldName, String newName) {
        return "ALTER TABLE " + tableName + " RENAME COLUMN " + oldName + " TO " + newName;
    }
  
    @Override
    public String getNolock(){
    	// Returns an empty string, so no table hint is added to queries.
    	return "";
    }
    
    @Override
    public String getUserFullName(){
		return " firstname || ' ' || lastname ";
	}
    
    @Override
    public long getVarcharLength(){
    	return 4000L;
    }
    
    @Override
    public String getDatabaseName(String connectionUrl) {
        // Group 4 is the SID after the host and an optional port. For example,
        // "jdbc:oracle:thin:@dbhost:1521:ORCL" gives ORCL. A URL whose form doesn't match, such as
        // "@//host:port/service", gives null.
        Matcher m = Pattern.compile("jdbc:oracle:thin:@((\\d|\\.|\\w|-|_)+)(:[0-9]+)?:((\\d|\\w)+)").matcher(connectionUrl);
        if (m.find()) {
            return m.group(4);
        }
        return null;
    }
    
    @Override
    public String getSelectPartForAdvancedSearchContractor() {
    	
    	// The first branch is the comma-joined resource ids from the activity's assignments. UNION
    	// adds the activity's own resourceid and removes duplicate rows, and each MINUS SELECT
    	// NULL FROM DUAL removes a NULL row. The outer query must expose the activities table.
    	return   " (SELECT LISTAGG(resourceid, ', ') WITHIN GROUP (ORDER BY resourceid) "
    			+ "FROM ASSIGNMENTSTABLE "
    			+ "  WHERE assignmentstable.activityid = activities.id "
    			+ "GROUP BY 1 "
    			+ "  MINUS SELECT NULL FROM DUAL "
    			+ "  UNION SELECT activities.resourceid FROM activities act WHERE activities.id = act.id "
    			+ " MINUS SELECT NULL FROM DUAL) as taskUser ";
    }
    
    @Override
    public String getSelectPartForTableVariableAdvancedSearch(
            String variableName, boolean isActivitySearch, boolean orderById) {
        // NVL turns NULLs into a single space because LISTAGG otherwise skips NULL values. Values
        // are joined with ';' and ordered by id or by the value itself.
        String orderByColumn = orderById ? "id" : variableName;

        return " LISTAGG(NVL(" + variableName + ", ' '), ';') WITHIN GROUP (ORDER BY " + orderByColumn + " ) "
                +  variableName;
    }
    
    @Override
    public String convertedToIntegerStatement(String variable) {
        // Only an optional minus sign followed by digits is converted, so bad text gives NULL
        // instead of a conversion error. For example, '-42' gives -42 and '4.2' gives NULL.
        return "CASE WHEN " + variable + " = '' THEN NULL WHEN REGEXP_like(" + variable + ",'^-?\\d+$') THEN TO_NUMBER(" + variable + ") ELSE NULL END";
    }

    @Override
    public String convertedToDoubleStatement(String variable) {
        // The pattern accepts forms like '12', '12.', '12.5' and '.5', with an optional minus
        // sign. The format mask's D plus NLS_NUMERIC_CHARACTERS make '.' the decimal separator
        // whatever the session locale is, so '-3.25' gives -3.25 and '1,5' gives NULL.
        return "CASE WHEN " + variable + " = '' THEN NULL WHEN REGEXP_like(" + variable + ",'^-?(\\d+\\.?\\d*|\\.\\d+)$') THEN TO_NUMBER(" + variable + ",'9999999999D999999999', 'NLS_NUMERIC_CHARACTERS=''.,''') ELSE NULL END";
    }

    @Override
    public int getMaxNumberOfInClauseParameters() {
        // Kept below Oracle's limit of 1000 expressions in an IN list.
        return 900;
    }
    
    @Override
    public String convertedToIntegerOrderByStatement(String variable) {
        // The ORDER BY variants use 0 instead of NULL, so non-numeric values sort together with
        // zero instead of following NULL ordering.
        return "CASE WHEN " + variable + " = '' THEN 0 WHEN REGEXP_like(" + variable + ",'^-?\\d+$') THEN TO_NUMBER(" + variable + ") ELSE 0 END";
    }

    @Override
    public String convertedToDoubleOrderByStatement(String variable) {
         return "CASE WHEN " + variable + " = '' THEN 0.0 WHEN REGEXP_like(" + variable + ",'^-?(\\d+\\.?\\d*|\\.\\d+)$') THEN TO_NUMBER(" + variable + ",'9999999999D999999999', 'NLS_NUMERIC_CHARACTERS=''.,''') ELSE 0.0 END";
    }
    
    @Override
    public String wrapBulkedQueries(String query) {
        // Makes an anonymous PL/SQL block; each statement in query must already end with a
        // semicolon.
        return " BEGIN " + query + " END; ";
    }

    @Override
    public String getColumnLengthQuery(String tableName, String columnName) {
        // Only the table name is uppercased, so the column name must be passed in the case stored
        // in the dictionary.
        return "SELECT DATA_LENGTH AS COLUMN_SIZE FROM USER_TAB_COLUMNS WHERE TABLE_NAME = '"
                + tableName.toUpperCase() + "' AND COLUMN_NAME = '" + columnName + "'";
    }

    @Override
    public Integer defaultMaxColumnLength() {
        return 8191;
    }
    
    @Override
    public String getCommaSeperatedResourcesAssignedToActivity() {
        // This is a correlated scalar subquery on activities.id that joins the ids with a bare
        // comma, so the outer query must expose activities.
        return "(SELECT LISTAGG(resourceid, ',') WITHIN GROUP (ORDER BY resourceid) FROM assignmentstable WHERE assignmentstable.activityid = activities.id"
                + " GROUP BY 1) as assignees";
    }
    
    @Override
    public String getSemicolonSeperatedDelegatesOfActivity() {
        // Each delegation becomes userid,delegateduser,transfertype, and entries are joined with
        // ';'. For example, two rows give "u1,u2,T;u3,u4,T".
        return "(SELECT LISTAGG(pm_delegatedactivities.userid || ',' || pm_delegatedactivities.delegateduser || ','  || pm_delegatedactivities.transfertype, ';')"
                + " WITHIN GROUP (ORDER BY userid) "
                + "FROM pm_delegatedactivities WHERE pm_delegatedactivities.activityid = activities.id GROUP BY 1) as delegates";
    }

    @Override
    public String getActivatedGreaterThanMinTime(String parameterAlias) {
        // Produces a named bind placeholder that the caller must bind. For example, alias
        // "minTime" gives "> :minTime", and the CASE yields 1 or 0.
        return String.format("CASE WHEN activities.activated > :%s THEN 1 ELSE 0 END", parameterAlias);
    }

    @Override
    public SQLWarning updateStatistics(Connection connection) throws SQLException {
        // The warnings are read inside the try block because try-with-resources closes the
        // statement when it exits.
        try (CallableStatement callableStatement = connection.prepareCall("{CALL DBMS_STATS.GATHER_SCHEMA_STATS(NULL)}")) {
            callableStatement.execute();
            return callableStatement.getWarnings();
        }
    }

    @Override
    public String getAddMultipleColumnsQuery(List<String> columnTypeParts, String tableName) {
        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("ALTER TABLE ");
        queryBuilder.append(tableName);
        queryBuilder.append(' ');
        // Uses the dialect's add-column keyword, followed by the parts in parentheses and joined
        // with commas. For example, ["a NUMBER", "b DATE"] on table t gives "ALTER TABLE t
        // <keyword> (  a NUMBER, b DATE ) ".
        queryBuilder.append(HibernateUtil.getDialect().getAddColumnString());
        queryBuilder.append(" ( ");
        String columns = columnTypeParts.stream().map(queryPart -> " " + queryPart).collect(Collectors.joining(","));
        queryBuilder.append(columns);
        queryBuilder.append(" ) ");

        return queryBuilder.toString();
    }

    @Override
    public String getNotNullOrEmptyWhereClause(String variableId) {
        // TRIM before LENGTH means values made only of spaces are excluded together with NULLs.
        return " " + variableId + " IS NOT NULL AND LENGTH(TRIM (" + variableId + ")) != 0";
    }
}
