/*
 * Produces DB2-specific SQL text for the shared native SQL interface, overriding the generic
 * defaults where DB2 syntax differs, such as renaming tables. Most methods are string builders
 * that splice their arguments into SQL as given, so callers must pass identifiers and values
 * already fit for SQL. Column type names for generated tables come from the Hibernate dialect, and
 * the limit query reuses the paging text of Hibernate's DB2 dialect. Catalog lookups upper-case
 * the name they receive before comparing.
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
import org.hibernate.dialect.DB2Dialect;

public class DB2 extends AbstractNativeSql implements NativeSql {

    /**
     * Selects every column of a table whose name contains PM_IDX, plus any column whose name
     * contains one of the listed fragments. Both sets are kept only for character types with a
     * declared length of 100 or more.
     */
    private static final String TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY = "SELECT table_name, column_name"
    + " FROM user_tab_columns WHERE (" + "(table_name LIKE '%PM_IDX%') OR "
    + "(column_name LIKE '%USER%') OR " + "(column_name LIKE '%REQUESTER%') OR "
    + "(column_name LIKE '%RESOURCE%') OR " + "(column_name LIKE '%CHAR%') OR "
    + "(column_name LIKE '%RECIPIENT%') OR " + "(column_name LIKE '%OBJECT%') OR "
    + "(column_name LIKE '%AUTHOR%') OR " + "(column_name LIKE '%UPLOADER%') OR "
    + "(column_name LIKE '%RECEIVER%') OR " + "(column_name LIKE '%OWNER%')" + ")"
    + " AND data_type IN ('VARCHAR', 'VARCHAR2', 'NVARCHAR2', 'CHAR', 'NCHAR')" + " AND data_length >= 100";

    /**
     * The trigger is named trig_<table>_<column> and runs before each insert. It takes the next
     * sequence value only when the inserted value is null, so explicit values are kept. The
     * StringBuilder capacity is only a sizing hint.
     */
    private static String getCreateTriggerForValueAutoGenerateQuery(String tableName, String columnName,
        String sequenceName) {
        final StringBuilder createTriggerQuery = new StringBuilder(151 + 2 * tableName.length()
            + 3 * columnName.length() + sequenceName.length());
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

    @Override
    public String getCaseInsensitiveComparisonQueryPart(final String value) {
        // Only the given expression is upper-cased, so the caller must wrap the other side of the
        // comparison the same way for the match to ignore case.
        final StringBuilder queryPart = new StringBuilder(7 + value.length());
        queryPart.append("upper(");
        queryPart.append(value);
        queryPart.append(')');
        return queryPart.toString();
    }

    @Override
    public String getColumnExistsQuery(String tableName, String columnName) {
        // Both the stored names and the arguments are upper-cased, so the lookup matches whatever
        // case the caller uses.
        final StringBuilder query = new StringBuilder(98 + tableName.length() + columnName.length());
        query.append("SELECT 1 FROM user_tab_columns WHERE upper(table_name)=upper('");
        query.append(tableName);
        query.append("') AND upper(column_name)=upper('");
        query.append(columnName);
        query.append("')");
        return query.toString();
    }

    @Override
    public String[] getCreateDocumentsClassTableQueries(String documentsClassId) {
        // The index on fileid needs the table to exist, so the statements must run in order:
        // sequence, table, index. For class id 12 they name pm_idx00012_id_seq, pm_idx00012 and
        // i_pm_idx00012_fileid.
        List<String> results = new ArrayList<>();

        final StringBuilder createSequenceQuery = new StringBuilder(32 + documentsClassId.length());
        createSequenceQuery.append("CREATE SEQUENCE pm_idx000");
        createSequenceQuery.append(documentsClassId);
        createSequenceQuery.append("_id_seq");
        results.add(createSequenceQuery.toString());

        final StringBuilder createTableQuery = new StringBuilder(90 + documentsClassId.length());
        createTableQuery.append("CREATE TABLE pm_idx000");
        createTableQuery.append(documentsClassId);
        createTableQuery.append(" (id ");
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
        // The id values are generated by DB2 itself as an identity, and expired defaults to 0.
        createTableQuery
            .append(" PRIMARY KEY NOT NULL GENERATED ALWAYS AS IDENTITY ( START WITH 1 INCREMENT BY 1 MINVALUE 1 MAXVALUE 9223372036854775807 CACHE 20 ), fileid ");
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
        createTableQuery.append(" UNIQUE NOT NULL, expiretion_date ");
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.TIMESTAMP));
        createTableQuery.append(" , expired ");
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.INTEGER));
        createTableQuery.append(" DEFAULT 0)");
        results.add(createTableQuery.toString());
        
        String[] indexes = createIndexes("pm_idx000" + documentsClassId, "fileid");
        for(String indexQuery : indexes) {
        	results.add(indexQuery);
        }
        
        return results.toArray(new String[0]);
    }

    @Override
    public String[] getCreateIndicesTableQueries(String tableName, String[] columnNames, BasicType[] columnTypes)
        throws IllegalArgumentException {
        // Names and types are paired by index, so unequal lengths are rejected before any SQL is
        // built.
        if (columnNames.length != columnTypes.length) {
            throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny niż rozmiar tablicy z typami.");
        }

        // Always holds a single CREATE TABLE statement, with no index statements.
        final String[] result = new String[1];
        final StringBuilder createTableQuery = new StringBuilder(60 + tableName.length());
        createTableQuery.append("CREATE TABLE ");
        createTableQuery.append(tableName);
        createTableQuery.append(" (id ");
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
        createTableQuery
            .append(" PRIMARY KEY NOT NULL GENERATED ALWAYS AS IDENTITY ( START WITH 1 INCREMENT BY 1 MINVALUE 1 MAXVALUE 9223372036854775807 CACHE 20 ), processId ");
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.VARCHAR, 1024, 0, 0));
        for (int i = 0; i < columnNames.length; i++) {
            createTableQuery.append(", ");
            createTableQuery.append(columnNames[i]);
            createTableQuery.append(' ');
            // Maps the XPDL type name as follows: INTEGER becomes BIGINT, FLOAT becomes DOUBLE,
            // and any other name becomes VARCHAR of getVarcharLength(), which is 256.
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

    @Override
    public String getCreateSequenceQuery(String sequenceName, int initialValue, int incrementValue) {
        // For example, ("s", 1, 1) gives "CREATE SEQUENCE s INCREMENT BY 1 START WITH 1 MINVALUE 0
        // NOCACHE " with a trailing space.
        final StringBuilder query = new StringBuilder(45 + sequenceName.length());
        query.append("CREATE SEQUENCE ");
        query.append(sequenceName);
        query.append(" INCREMENT BY ");
        query.append(incrementValue);
        query.append(" START WITH ");
        query.append(initialValue);
        query.append(" MINVALUE 0 NOCACHE ");
        return query.toString();
    }

    @Override
    public String getCurrentSequenceValueQuery(String sequenceName) {
        final StringBuilder query = new StringBuilder(37 + sequenceName.length());
        // Reads the last value DB2 assigned from the sequence catalog, so the sequence is not
        // advanced; names match case-insensitively.
        query.append("SELECT lastassignedval AS currval FROM SYSIBM.SYSSEQUENCES WHERE Upper(seqname) = Upper('");
        query.append(sequenceName);
        query.append("')");
        return query.toString();
    }

    @Override
    public String getCurrentTimestampInMillisecondsQueryPart() {
        // The value comes from the JVM clock when the SQL text is built and is inserted as a
        // literal number of milliseconds.
        final Date currentDate = new Date();
        return Long.toString(currentDate.getTime());
    }

    @Override
    public String getDropSequenceQuery(String sequenceName) {
        final StringBuilder query = new StringBuilder(15 + sequenceName.length());
        query.append("DROP SEQUENCE ");
        query.append(sequenceName);
        return query.toString();
    }

    @Override
    public String getNextSequenceValueQuery(String sequenceName) {
        final StringBuilder query = new StringBuilder(15 + sequenceName.length());
        // Each execution advances the sequence and returns one row labelled nextval.
        query.append("SELECT NEXT VALUE FOR ");
        query.append(sequenceName);
        query.append(" AS nextval FROM SYSIBM.SYSDUMMY1");
        return query.toString();
    }

    @Override
    public String getResetSequenceValueQuery(String sequenceName) {
        final StringBuilder query = new StringBuilder(23 + sequenceName.length());
        query.append("ALTER SEQUENCE ");
        query.append(sequenceName);
        query.append(" RESTART");
        return query.toString();
    }

    @Override
    public String getSequenceExistsQuery(String sequenceName) {
        final StringBuilder query = new StringBuilder(59 + sequenceName.length());
        // Only the argument is upper-cased, so a catalog name stored in mixed case does not match.
        query.append("select 1 from syscat.sequences WHERE SEQNAME=upper('");
        query.append(sequenceName);
        query.append("')");
        return query.toString();
    }

    @Override
    public String getTableExistsQuery(String tableName) {
        final StringBuilder query = new StringBuilder(74 + tableName.length());
        query.append("SELECT 1 FROM syscat.tables WHERE TABNAME =upper('");
        query.append(tableName);
        query.append("')");
        return query.toString();
    }

    @Override
    public String getTablesAndColumnsForUsernameChangeQuery() {
        return TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY;
    }

    @Override
    public String getTimestampQueryPart(final Date date) {
        // Seconds and milliseconds are dropped, and formatting uses the JVM's default time zone.
        // The Java pattern and the DB2 format string must describe the same layout.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");
        return "TIMESTAMP_FORMAT('" + dateFormat.format(date) + "','YYYY-MM-DD HH24:MI')";
    }

    @Override
    public String getTimestampWithSecondsQueryPart(final Date date) {
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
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

    @Override
    public String[] createIndexes(String tableName, String...columnName) {
        // Produces one CREATE INDEX statement per column, named i_<table>_<column>; passing no
        // columns gives an empty array.
        String[] SQLs = new String[columnName.length];

        for (int i = 0; i < columnName.length; i++) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE INDEX ").append("i_").append(tableName).append("_").append(columnName[i]).append(" ON ").
                    append(tableName).append("(").append(columnName[i]).append(")");
            SQLs[i] = sb.toString();
        }

        return SQLs;
    }

    @Override
    public String[] getColumnsToIndexForCreateIdxTable() {
        // processid matches the processId column created by getCreateIndicesTableQueries.
        return new String[]{"id", "processid"};
    }

    @Override
    public String getLimitQuery(String sql, int limit) {
        DB2Dialect dialect = new DB2Dialect();
        // The dialect always receives at least 1 as its row count. Its ? placeholder in the
        // row-number filter is then replaced by the literal limit, so no bound parameter is
        // needed. If the dialect text lacks that exact fragment, the ? stays in place. For limit
        // 0, the dialect is called with 1 and the filter becomes rownumber_ <= 0.
        String query = dialect.getLimitString(sql, 0, (limit == 0? 1 : limit));
        return query.replace("as temp_ where rownumber_ <= ?", "as temp_ where rownumber_ <= " + limit);
    }

    @Override
    public String getNolock() {
        return "";
    }

    @Override
    public String getUserFullName() {
        // Leading and trailing spaces let the expression be spliced between other SQL tokens.
        return " firstname || ' ' || lastname ";
    }

    @Override
    public long getVarcharLength() {
        return 256;
    }

    @Override
    public String getDatabaseName(String connectionUrl) {

	   
		Pattern p= Pattern.compile(
				"jdbc:db2://((\\d|\\.|\\w|-|_)+)(:[0-9]+)?/((\\d|_|\\w)+)");
		
		Matcher m = p.matcher(connectionUrl);
		
		if (m.find())
		{
			return m.group(4);
		}
		
		return null;
	}

    @Override
    public String getRenameTableQuery(String currentName, String newName) {
        // DB2 uses RENAME TABLE instead of the ALTER TABLE form from the base class.
        return StringUtils.join("RENAME TABLE ", currentName, " TO ", newName);
    }

    @Override
    public String getSelectPartForAdvancedSearchContractor() {
        // Each resource id is prefixed with ", ", and SUBSTR from position 3 drops the first
        // separator, so ids a and b give "a, b". The union adds the activity's own resource id,
        // and FETCH FIRST 1 ROWS ONLY keeps a single row as taskUser.
        return " (SELECT    SUBSTR(xmlserialize(xmlagg(xmltext(CONCAT( ', ',RESOURCEID))) as VARCHAR(1024)), 3)    FROM ASSIGNMENTSTABLE    WHERE activities.id = ASSIGNMENTSTABLE.ACTIVITYID AND ASSIGNMENTSTABLE.RESOURCEID IS NOT NULL"
                + "    GROUP BY assignmentstable.activityprocessid    UNION SELECT act.resourceid FROM activities act WHERE activities.id = act.id "
                + "    AND act.RESOURCEID IS NOT NULL FETCH FIRST 1 ROWS ONLY)  AS taskUser ";
    }
    
    @Override
    public String getSelectPartForTableVariableAdvancedSearch(String variableName, boolean isActivitySearch, boolean orderById) {
    	// Joins values with ';' and keeps the aggregate from position 2 onward, capped at 1024
    	// characters.
    	return " ( SUBSTR(xmlserialize(xmlagg(xmltext(CONCAT( ';'," + variableName + "))) as VARCHAR(1024)), 2)) as " + variableName;
    }
    
    @Override
    public String convertedToIntegerStatement(String variable) {
    	// TRANSLATE turns every digit into 0 and REPLACE removes the zeros, so the remaining
    	// length is 0 only for all-digit text. "123" is cast to BIGINT, while "12a", "-5" and an
    	// empty string give NULL.
    	return "( CASE WHEN " + variable + " = '' THEN NULL WHEN LENGTH(REPLACE(TRANSLATE(" + variable + ", '0000000000', '0123456789'), '0', '')) = 0 THEN cast(" + variable + " as BIGINT) ELSE NULL END )";
    }
    
    @Override
    public String convertedToDoubleStatement(String variable) {
    	// Uses the same check with the decimal point also counted as a digit, so "1.5" is cast to
    	// DOUBLE.
    	return "( CASE WHEN " + variable + " = '' THEN NULL WHEN LENGTH(REPLACE(TRANSLATE(" + variable + ", '00000000000', '0123456789.'), '0', '')) = 0 THEN cast(" + variable + " as DOUBLE) ELSE NULL END )";
    }
    
    @Override
    public String convertedToIntegerOrderByStatement(String variable) {
    	// Unlike convertedToIntegerStatement, empty or non-numeric values become 0 instead of
    	// NULL, so they sort together with zero.
    	return "( CASE WHEN " + variable + " = '' THEN 0 WHEN LENGTH(REPLACE(TRANSLATE(" + variable + ", '0000000000', '0123456789'), '0', '')) = 0 THEN cast(" + variable + " as BIGINT) ELSE 0 END )";
    }
    
    @Override
    public String convertedToDoubleOrderByStatement(String variable) {
    	// Double form of the same rule, using 0.0 for empty or non-numeric values.
    	return "( CASE WHEN " + variable + " = '' THEN 0.0 WHEN LENGTH(REPLACE(TRANSLATE(" + variable + ", '00000000000', '0123456789.'), '0', '')) = 0 THEN cast(" + variable + " as DOUBLE) ELSE 0.0 END )";
    }

    @Override
    public int getMaxNumberOfInClauseParameters() {
        return 900;
    }
    
    @Override
    public String getColumnLengthQuery(String tableName, String ColumnName) {
        return "";
    }

    @Override
    public Integer defaultMaxColumnLength() {
        return 4000;
    }
    
    @Override
    @Deprecated(since="4.2", forRemoval = true)
    public String getCommaSeperatedResourcesAssignedToActivity() {
        return "";
    }

    @Override
    @Deprecated(since="4.2", forRemoval = true)
    public String getSemicolonSeperatedDelegatesOfActivity() {
        return "";
    }

    @Override
    @Deprecated(since="4.2", forRemoval = true)
    public String getActivatedGreaterThanMinTime(String parameterAlias) {
        return "";
    }

    @Override
    @Deprecated(since="4.2", forRemoval = true)
    public SQLWarning updateStatistics(Connection connection) {
        return null;
    }

    @Override
    public String getAddMultipleColumnsQuery(List<String> columnTypeParts, String tableName) {
        return "";
    }
}
