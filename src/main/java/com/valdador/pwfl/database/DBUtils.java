/*
 * Builds text fragments of SQL WHERE clauses from search-form input and runs a few database setup
 * tasks for process data. A search value goes from createWhereClauseForIndex or a
 * createWhereStatement overload into buildWhereStatementPart, which splits ';' lists, sorts
 * '!'-negated items, and hands them to buildPartialQuery, getExactSearchQueryPart and the
 * comparison and conjunction helpers; searchCriteriaForLike and valueForLike turn user wildcards
 * into LIKE patterns. The output changes with the EXACT_SEARCH system parameter, the active
 * NativeDatabase implementation and the detected database type, so the same input can give
 * different SQL under different configurations. Connection helpers get and release JDBC
 * connections, and the Hibernate-based methods look up or create process index tables and action
 * rows.
 */
package com.valdador.pwfl.database;

import com.talrarex.database.ActionTable;
import com.talrarex.database.ProcessTypesTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.PostgreSQL;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.unbescape.html.HtmlEscape;
import org.unbescape.html.HtmlEscapeLevel;
import org.unbescape.html.HtmlEscapeType;

/**
 * Has only static members, so the flag and logger below are shared by every caller in the JVM.
 */
public class DBUtils {
	/**
	 * Appended after quoted literals and bare column comparisons when isMssql() is true and case
	 * folding is off, so SQL Server compares those values case- and accent-sensitively.
	 */
	private static final String COLLATE_SQL_LATIN_1_GENERAL_CP_1_CS_AS = " COLLATE SQL_Latin1_General_CP1_CS_AS ";
    /**
     * Internal token that buildWhereStatementPart puts in place of a "!*_*" item in a ';' list. It
     * does not start with '!', so it is sorted with the positive values, and buildPartialQuery
     * turns it into a test for empty values.
     */
    public final static String EMPTY_VALUE_MARKER = "<EMPTY_VALUE>";
    
	// log4j initialization
    public static Logger log = Logger.getLogger(DBUtils.class);
	/**
	 * connectToDB runs setDateFormat only while this is false; setDateFormat writes false after
	 * success, so every new SQL Server connection gets the date-format statement.
	 */
	public static boolean bSetMSSQLDate = false;
	/**
	 * After searchCriteriaForLike this becomes '%_%', which LIKE matches for any string of one or
	 * more characters; negating it selects empty strings, plus NULLs when includeNullValues adds
	 * IS NULL.
	 */
	private static final String NON_EMPTY_VALUE_PATTERN = "*_*";
	
    /**
     * Metoda zamykajaca polaczenie z baza danych.
     * @param con
     * @return
     */
	public static boolean closeConnection(Connection con){
		// Returns true only when this call closed the connection; a null connection, one already
		// closed, or an exception from isClosed or close is logged and gives false, so callers
		// never get an exception here.
		if(con == null){
			log.warn("Polaczenie, ktore mialo byc zamkniete, jest null'em.");
			return false;
		}
		
		try {
			if(con.isClosed()){
				log.warn("Polaczenie, ktore mialo byc zamkniete, jest juz zamkniete.");
				return false;
			}
			else{
				con.close();
				return true;
			}			
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return false;
		}
	}
	
    /**
     * Metoda zwraca polaczenie do bazy danych.
     * @return
     */
	public static Connection connectToDB(){
	    // Returns null instead of throwing when the data source fails or hands out a closed
	    // connection, so callers must check for null; the caller owns the connection and releases
	    // it with closeConnection.
	    Connection con = null;
	    try {
		    DataSource dataSource = DataSourceFactory.getDataSource(); 
		    con = dataSource.getConnection();
		    
		    // A closed connection is turned into an exception so the catch below logs it and the
		    // method returns null.
		    if(con.isClosed()) throw new Exception("Uzyskane połączenie jest zamknięte.");
		    
		    // Only the three SQL Server vendor values get extra session setup; they fall through
		    // to the same branch.
		    switch (HibernateUtil.getDatabaseVendor()) {
		    case MicrosoftSQLServer:
		    case MicrosoftSQLServer2005:
		    case MicrosoftSQLServer2008:
		    	if(!bSetMSSQLDate){
		    		// The boolean result is ignored: if the date-format statement fails, the
		    		// failure is only logged and the connection is still returned.
		    		setDateFormat(con);
		    	}
		    	break;
		    default:
		    	log.trace("Pomyślnie połączono z bazą: " + HibernateUtil.getDatabaseVendor());
		    	break;
		    }
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	    
		return con;
	}
	
    /**
     * Metoda ustawia format daty dla bazy Microsoft SQL Server.
     * @param con
     * @return
     */
	public static boolean setDateFormat(Connection con){
		// Makes SQL Server read date literals in year-month-day order for this connection's
		// session; returns false when the statement fails.
		String sQuerry = "set dateformat " + "ymd";
		
	    Statement st = null;
	    try {
	    	st = con.createStatement();
			st.execute(sQuerry);
			// Leaves the shared flag at false, so connectToDB will issue this statement again for
			// the next SQL Server connection.
			bSetMSSQLDate = false;
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally{
			try{
				st.close();
			} catch (SQLException sqle){
				log.error(sqle.getMessage(),sqle);
			}
		}
		
		return true;
	}
	
    /**
     * Metoda, tworzaca tabele dla zmiennych procesu
     * @param pack
     * @param processDefId
     * @param sIndecesTable
     * @param session
     */
    public static void createIndecesTable(org.enhydra.shark.xpdl.elements.Package pack, String processDefId, String sIndecesTable, Session session)
    {
    	// Makes one column per data field of the named workflow process and runs the
    	// vendor-specific table statements followed by its index statements as one JDBC batch on
    	// the connection of the given Hibernate session; nothing here catches a failure.
    	log.trace("********* CreateIndecesTable **********");
    	
    	WorkflowProcess process = pack.getWorkflowProcess(processDefId);
    	DataFields dataFields = process.getDataFields();
    	
    	// Both arrays are sized to the whole field list; a null entry leaves a null name and a
    	// null type at its index, and these are passed on as they are.
    	String[] columnNames = new String[dataFields.size()];
    	BasicType[] columnTypes = new BasicType[dataFields.size()];
    	for(int i = 0; i < dataFields.size(); i++)
    	{
    		DataField dataField = (DataField) dataFields.get(i);
    		
    		if(dataField != null)
    		{
    			columnNames[i] = dataField.getId();
    			// The column type is the field's XPDL basic type, handed to the native
    			// implementation without conversion.
    			columnTypes[i] = dataField.getDataType().getDataTypes().getBasicType();
    		}
    	}
    		
    	// doWork lends the session's own JDBC connection, so the statements run in whatever
    	// transaction that session holds; try-with-resources closes the statement but not the
    	// connection.
    	session.doWork( con -> {
                try (Statement st = con.createStatement()) {

                String[] queries = NativeDatabase.getImplementation().getCreateIndicesTableQueries(sIndecesTable, columnNames, columnTypes);
                // Table statements are added to the batch before index statements, so the indexes
                // are created after the table they refer to.
                String[] indecesQueries = NativeDatabase.getImplementation().createIndexes(sIndecesTable,
                        NativeDatabase.getImplementation().getColumnsToIndexForCreateIdxTable());
                for (String query : queries) {
                    st.addBatch(query);
                    log.info("Query: " + query);
                }
                for (String idx : indecesQueries) {
                    st.addBatch(idx);
                    log.info("IndexQuery " + idx);
                }

                st.executeBatch();
                }
            });
    }
    
    /**
     * Metoda, tworzaca tabele dla zmiennych procesu
     * @param pack
     * @param processDefId
     * @param sIndecesTable
     * @return
     */
    public static boolean createIndecesTable(org.enhydra.shark.xpdl.elements.Package pack, String processDefId, String sIndecesTable)
    {
    	// Same field-to-column mapping as the session variant, but it opens and closes its own
    	// connection through connectToDB and reports the outcome as a boolean: SQLExceptions are
    	// logged and give false, other exceptions are not caught.
    	boolean bResult = false;
    	
    	log.trace("********* CreateIndecesTable **********");
    	
    	WorkflowProcess process = pack.getWorkflowProcess(processDefId);
    	DataFields dataFields = process.getDataFields();
    	
    	String[] columnNames = new String[dataFields.size()];
    	BasicType[] columnTypes = new BasicType[dataFields.size()];
    	for(int i = 0; i < dataFields.size(); i++)
    	{
    		DataField dataField = (DataField) dataFields.get(i);
    		
    		if(dataField != null)
    		{
    			columnNames[i] = dataField.getId();
    			columnTypes[i] = dataField.getDataType().getDataTypes().getBasicType();
    		}
    	}
    	
    	Connection con = null;
       	Statement st = null;
    	
    	try {
			con = connectToDB();
			// The connection and statement are owned by this method and released in the finally
			// block.
			st = con.createStatement();
  	
	    	
	    	String[] queries = NativeDatabase.getImplementation().getCreateIndicesTableQueries(sIndecesTable, columnNames, columnTypes);
	    	String[] indecesQueries = NativeDatabase.getImplementation().createIndexes(sIndecesTable, NativeDatabase.getImplementation().getColumnsToIndexForCreateIdxTable());

			// With more than one table statement, all of them and the index statements run as one
			// batch; with exactly one table statement only that statement runs and the index
			// statements are not executed.
			if(queries.length > 1){
				for (String q : queries) {
					st.addBatch(q);
					log.info("Query: " + q);
				}

				for (String q : indecesQueries) {
					st.addBatch(q);
					log.info("IndexQuery " + q);
				}

				st.executeBatch();
			} else {
				log.info("Query: " + queries[0]);
				st.executeUpdate(queries[0]);
			}

			// Reached only when no SQLException was thrown by the statements above.
			bResult = true;

		} catch (SQLException sqle){
			log.error(sqle.getMessage(),sqle);		
		} finally {
	    	try{
	    		st.close();
	    	} catch (SQLException sqle){
	    		log.error(sqle.getMessage(),sqle);
	    	}
	    	
	    	// The connection is released after the statement, whatever the outcome of the
	    	// statements.
	    	closeConnection(con);
		}
		
		return bResult;
    }
    
    /**
     * Passes isTypeList false, so the global EXACT_SEARCH setting decides matching, and, through
     * the next overload, escapeBackslash true.
     */
    public static String CreatWhereStatement(String sQuerry, String sFieldName, String sValue, boolean bUpperCase, boolean includeNullValues){
        return createWhereStatement(sQuerry, sFieldName, sValue, bUpperCase, false, includeNullValues);
    }

    /**
     * Delegates with backslash escaping turned on.
     */
    public static String createWhereStatement(String sQuerry, String sFieldName, String sValue, boolean bUpperCase, Boolean isTypeList, boolean includeNullValues){
    	return createWhereStatement(sQuerry, sFieldName, sValue, bUpperCase, isTypeList, true, includeNullValues);
    }

    /**
     * Appends " and ( part ) " to sQuerry unless the query already contains that exact part text,
     * so repeating a call with the same arguments adds the filter only once.
     */
    public static String createWhereStatement(String sQuerry, String sFieldName, String sValue, boolean bUpperCase, Boolean isTypeList, boolean escapeBackslash, boolean includeNullValues){
        String newQueryPart = buildWhereStatementPart(sFieldName, sValue, bUpperCase, isTypeList, escapeBackslash, includeNullValues);
        String result = sQuerry;

        // An empty part is contained in any string, so a null, empty or "*" search value leaves
        // sQuerry unchanged.
        if (!result.contains(newQueryPart)) {
            result += " and ( " + newQueryPart + " ) ";
        }

        return result;
    }

    /**
     * Returns the condition for one column without a leading "and"; an empty string means no
     * filter. A ';' in the value selects the list path, otherwise a single value is handled below.
     */
    private static String buildWhereStatementPart(String sFieldName, String sValue, boolean bUpperCase, Boolean isTypeList, boolean escapeBackslash, boolean includeNullValues) {
        String newQuerryPart = "";

        // List-typed fields always use exact matching; all others follow the global EXACT_SEARCH
        // parameter.
        boolean exactSearch = isTypeList ? true : SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH);

        if (sValue == null) {
            sValue = "";
        }

        // Runs of asterisks collapse to one, and a lone "*" means match anything, so it becomes
        // empty and no condition is produced: "**" becomes "*" and then "".
        sValue = sValue.replaceAll("[\\*]{2,}", "*");
        if (sValue.equals("*")) {
            sValue = "";
        }

        if (sValue.compareToIgnoreCase("") != 0) {
            // If there is a ';' in search operator we split this into more expressions
            if (sValue.contains(";")) {
                // Example: "a;!b;!*_*" becomes ["a", "!b", EMPTY_VALUE_MARKER]; the marker lands
                // in the positive list below because it does not start with '!'. String.split
                // drops trailing empty items, so "a;" gives just ["a"].
                List<String> valuesList = Arrays.stream(sValue.split(";"))
                        .map(value -> {
                            if (value.equals("!*_*")) {
                                return EMPTY_VALUE_MARKER;
                            }
                            return value;
                        })
                        .collect(Collectors.toList());

                List<String> positiveValuesList = new ArrayList<>();
                List<String> negativeValuesList = new ArrayList<>();
                for (String value : valuesList) {
                    if (value.startsWith("!")) {
                        negativeValuesList.add(value);
                    } else {
                        positiveValuesList.add(value);
                    }
                }
                // A "*" item would match everything, so when negatives exist it is dropped from
                // both lists: "*;!x" leaves only "!x" and takes the inclusion branch below.
                if (!negativeValuesList.isEmpty() && positiveValuesList.contains("*")) {
                    positiveValuesList.remove("*");
                    valuesList.remove("*");
                }

                // inclusion and exclusion case
                if (!positiveValuesList.isEmpty() && !negativeValuesList.isEmpty()) {
                    // Both kinds present: positives and negatives are each built separately and
                    // the two groups are ANDed, e.g. "a;b;!c" gives roughly "( ( a OR b ) AND (
                    // not c ) )".
                    StringBuilder positiveValuesQueryPart = buildPartialQuery(sFieldName, bUpperCase, exactSearch, positiveValuesList, escapeBackslash, includeNullValues);
                    StringBuilder negativeValuesQueryPart = buildPartialQuery(sFieldName, bUpperCase, exactSearch, negativeValuesList, escapeBackslash, includeNullValues);

                    newQuerryPart = "( ( " + positiveValuesQueryPart.toString() + " ) AND  ( " + negativeValuesQueryPart.toString() + " ) )";
                } else if (!positiveValuesList.contains("*")) {// inclusion case
                    StringBuilder partOfQuery = buildPartialQuery(sFieldName, bUpperCase, exactSearch, valuesList, escapeBackslash, includeNullValues);

                    newQuerryPart = "( " + partOfQuery.toString() + " ) ";
                }
            } else {
                // Single value, exact matching on and no wildcard characters: e.g. "abc" gives
                // field = 'abc' and "!abc" gives field != 'abc', in case-insensitive form when
                // bUpperCase is set.
                if (exactSearch == true && !sValue.contains("*") && !sValue.contains("%") && !sValue.contains("?")) {
                    // For an empty field name or the processdefinitions.processdefinitionid column
                    // a plain LIKE is used instead, with no case folding and no '!' handling.
                    if (StringUtils.isEmpty(sFieldName) == false && sFieldName.compareToIgnoreCase("processdefinitions.processdefinitionid") != 0) {
                        if (sValue.startsWith("!")) {
                            sValue = sValue.substring(1);
                            newQuerryPart = getComparisionWithOperatorQueryPart("!=", sFieldName, sValue, bUpperCase, includeNullValues);
                        } else {
                            newQuerryPart = getComparisionWithOperatorQueryPart("=", sFieldName, sValue, bUpperCase, includeNullValues);
                        }
                    } else {
                        // With exactSearch true and no wildcards, searchCriteriaForLike returns
                        // the value unchanged, so this LIKE acts as an equality test.
                        newQuerryPart = sFieldName + " LIKE '" + searchCriteriaForLike(sValue, exactSearch) + "'";
                    }
                } else {
                    // On PostgreSQL, where backslash is the default LIKE escape character, each
                    // backslash is doubled so it is matched literally: a\b becomes a\\b.
                    if ((Boolean)escapeBackslash && sValue.matches(".*\\\\.*") && isDatabasePostgreSQL()) {
                        sValue = sValue.replaceAll("\\\\", "\\\\\\\\");
                    }

                    // replace multi-spaces to single ones
                    sValue = sValue.trim().replaceAll(" +", " ");
                    //The processdefinitions.processdefinitionid is name of process definition saved in database
                    if (StringUtils.isEmpty(sFieldName) == false && sFieldName.compareToIgnoreCase("processdefinitions.processdefinitionid") != 0) {
                        // A leading '!' is stripped and the match is negated (NOT LIKE or !=)
                        // inside getExactSearchQueryPart.
                        if (sValue.startsWith("!")) {
                            sValue = sValue.substring(1);
                            newQuerryPart = getExactSearchQueryPart(false, sFieldName, sValue, bUpperCase, includeNullValues);
                        } else {
                            newQuerryPart = getExactSearchQueryPart(true, sFieldName, sValue, bUpperCase, includeNullValues);
                        }
                    } else {
                        // Wildcards are mapped to SQL, but the value is put in without case
                        // folding, negation or null handling.
                        newQuerryPart = sFieldName + " LIKE '" + searchCriteriaForLike(sValue, exactSearch) + "'";
                    }
                }
            }
        }

        return newQuerryPart;
    }

    /**
     * Combines the same three tests that the inline backslash checks use: the flag is set, the
     * value contains a backslash, and the database is PostgreSQL.
     */
    private static boolean isEscapingBackslashRequired(boolean escapeBackslash, String value) {
        return escapeBackslash && value.matches(".*\\\\.*") && isDatabasePostgreSQL();
    }

    private static boolean isDatabasePostgreSQL() {
        // An instanceof test, so subclasses of PostgreSQL count as PostgreSQL as well.
        return NativeDatabase.getImplementation() instanceof PostgreSQL;
    }

    /**
     * Builds one parenthesized condition per value. Each condition after the first is joined by "
     * AND " when that value starts with '!' and by " OR " otherwise, so the joiner depends on the
     * current value, e.g. ["a", "!b"] gives "( a-part ) AND ( b-part )".
     */
    private static StringBuilder buildPartialQuery(String sFieldName, boolean bUpperCase, boolean exactSearch, List<String> valuesList, boolean escapeBackslash, boolean includeNullValues) {
        StringBuilder partialQuery = new StringBuilder();

        for (String value : valuesList) {
        	// handle empty value marker
        	if (EMPTY_VALUE_MARKER.equals(value)) {
        		// The empty-value marker is always joined with OR, whatever the other values are.
        		if (partialQuery.length() > 0) {
        			partialQuery.append(" OR ");
				}

				partialQuery.append("( ");
				// Becomes "field NOT LIKE '%_%'" (case-folded when bUpperCase, with "OR field IS
				// NULL" when includeNullValues), which selects rows whose value is empty.
				partialQuery.append(getExactSearchQueryPart(false, sFieldName, NON_EMPTY_VALUE_PATTERN, bUpperCase, includeNullValues));
				partialQuery.append(" ) ");

				// go to the next value
				continue;
			}

            boolean isLikeQuery = false;
            boolean isNotLikeQuery = false;
            // check if is exact search query "
            boolean isExactQuery = isExactQuery(value);
            // check if is !exact search query
            if (value.startsWith("!")) {
                // A '!' value is either a quoted exact negation such as !"x" or, in every other
                // case, a NOT LIKE match, even when it has no wildcards.
                if (isExactQuery(value.substring(1))) {
                    isExactQuery = true;
                } else {
                    isNotLikeQuery = true;
                }
            }
            // if is not exact query and contains *,%,? or the search is not exact search use LIKE operator
            if (isExactQuery == false && (value.contains("*") || value.contains("%") || value.contains("?") || exactSearch != true)) {
                // Reached only when the value is not quoted and has a wildcard or exact search is
                // off; backslashes are doubled on PostgreSQL as in buildWhereStatementPart.
                if ((Boolean)escapeBackslash && value.matches(".*\\\\.*") && isDatabasePostgreSQL()) {
                    value = value.replaceAll("\\\\", "\\\\\\\\");
                }
                // replace multi-spaces to single ones
                value = value.trim().replaceAll(" +", " ");

                // Spaces were collapsed just above, so the word split done for conjunction
                // searches yields no empty words.
                isLikeQuery = true;
            }

            if (partialQuery.length() > 0) {
                if (value.startsWith("!")) {
                    partialQuery.append(" AND ");
                } else {
                    partialQuery.append(" OR ");
                }
            }
            // The processdefinitions.processdefinitionid is name of process definition saved in database
			if (StringUtils.isEmpty(sFieldName) == false && sFieldName.compareToIgnoreCase("processdefinitions.processdefinitionid") != 0) {

                // Example with exact search off: "ab cd" becomes "field LIKE '%ab%' AND field LIKE
                // '%cd%'"; "!ab cd" becomes NOT LIKE terms joined by OR. isConjunctionSearch reads
                // the global parameter, so list fields, with exactSearch forced true, never take
                // this branch.
                partialQuery.append(" ( ");
                // check if it is not exact and exact search is disabled and it contain more than one word e.g.: asd asd
                if (isConjunctionSearch(value) && !isExactQuery && exactSearch != true) {
                    boolean isNotLikeSearch = false;
                    if (value.startsWith("!") && value.length() > 1) {
                        value = value.substring(1);
                        isNotLikeSearch = true;
                    }
                    List<String> searchValues = searchCriteriaForConjunctionLike(conjunctionValuesForLike(value));
					// Part of query eg. : ("lower(customerdict1.uzytkownik) LIKE 'ASD%' AND "
					// + "lower(customerdict1.uzytkownik) LIKE 'ABC%'")
					if (isNotLikeSearch) {
						partialQuery
								.append(getConjunctionWithOperatorQueryPart("NOT LIKE", searchValues, sFieldName, false, bUpperCase, includeNullValues));
					} else {
						partialQuery
								.append(getConjunctionWithOperatorQueryPart("LIKE", searchValues, sFieldName, true, bUpperCase, includeNullValues));
					}
                    partialQuery.append(" ) ");
                } else {
                    // In case-insensitive mode the column is wrapped in the vendor's comparison
                    // expression, and the value literal is wrapped the same way further down.
                    String sFieldNameCopy = sFieldName;
                    if (bUpperCase) {
                        sFieldNameCopy = NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName);
                    }

                    partialQuery.append(sFieldNameCopy);

                    // Part of query eg. : "lower(customerdict1.uzytkownik) LIKE 'ASD'"
                    if (isNotLikeQuery) {
						// When includeNullValues is set, the negation also matches NULL: "col IS
						// NULL OR col NOT LIKE ...", kept together by the surrounding parentheses.
						if(includeNullValues) {
							partialQuery.append(" IS NULL OR ");
                            partialQuery.append(sFieldNameCopy);
						}
                        partialQuery.append(" NOT LIKE ");
                        // cut '!' sign as information
                        value = value.substring(1);
                    }
                    else if (isLikeQuery) {
                        // Plain LIKE for wildcard values or when exact search is off; the value
                        // passes through searchCriteriaForLike below.
                        partialQuery.append(" LIKE ");
                    }
                    else if (isExactQuery) {
                    	// A quoted negation such as !"x" has the '!' and then both quotes removed,
                    	// giving col != 'x'.
                    	if (value.startsWith("!")) {
							if(includeNullValues) {
								partialQuery.append(" IS NULL OR ");
                                partialQuery.append(sFieldNameCopy);
							}
							// Quoted values are compared verbatim, so '*' or '?' inside the quotes
							// is not turned into a wildcard.
							value = getExactQueryValue(value.substring(1));
                        	partialQuery.append(" != ");
                        } else {
							value = getExactQueryValue(value);
							partialQuery.append(" = ");
						}
                    } else {
                        // check if value contains '!' sign
                        if (value.startsWith("!")) {
							// With includeNullValues the != test also matches NULL, as in the NOT
							// LIKE branch.
							if(includeNullValues) {
								partialQuery.append(" IS NULL OR ");
                                partialQuery.append(sFieldNameCopy);
							}
                        	value = value.substring(1);
                        	partialQuery.append(" != ");
                        } else {
                        	partialQuery.append(" = ");
                        }
                    }

                    // Exact values go in with = or != and no LIKE conversion; the other values
                    // pass through searchCriteriaForLike, which with exactSearch true only maps
                    // '*' and '?' and adds no surrounding '%'.
                    if (isExactQuery) {
                        if (bUpperCase) {
                            partialQuery.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + value + "'"));
                        } else {
                            partialQuery.append("'" + value + "'");
                            if (isMssql()) {// If it is MSSQL we have to add COLLATE
                                partialQuery.append(COLLATE_SQL_LATIN_1_GENERAL_CP_1_CS_AS);
                            }
                        }
                    } else {
                        if (bUpperCase) {
                            partialQuery.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + searchCriteriaForLike(value, exactSearch) + "'"));
                        } else {
                            partialQuery.append("'" + searchCriteriaForLike(value, exactSearch)+ "'");
                            if (isMssql()) {// If it is MSSQL we have to add COLLATE
                                partialQuery.append(COLLATE_SQL_LATIN_1_GENERAL_CP_1_CS_AS);
                            }
                        }
                    }

                    partialQuery.append(" ) ");
                }
            } else {// empty field name or search process by process def id
                // Empty field name or the process definition column: no case folding and no
                // negation handling; a leading '!' stays part of the literal value.
                partialQuery.append(" ( ");

                partialQuery.append(sFieldName);
                if (isLikeQuery) {
                    partialQuery.append(" LIKE ");
                } else {
                    partialQuery.append(" = ");
                }
                partialQuery.append("'" + searchCriteriaForLike(value, exactSearch) + "'");

                partialQuery.append(" ) ");
            }
        }

        return partialQuery;
    }

    /**
     * Quoted values give an equality test (= or !=), unquoted multi-word values give one LIKE term
     * per word, and any other value gives a single LIKE or NOT LIKE; isPositiveValue picks between
     * the positive and negated operators.
     */
    private static String getExactSearchQueryPart(boolean isPositiveValue, String sFieldName, String sValue, boolean bUpperCase, boolean includeNullValues) {
        String newQuerryPart;
        String likeOperator;
        String equalOperator;
        if (isPositiveValue) {
            likeOperator = "LIKE";
            equalOperator = "=";
        } else {
            likeOperator = "NOT LIKE";
            equalOperator = "!=";
        }
        // check if is exact search query "
        if (isExactQuery(sValue)) {
            // cut '"' sing at the beginning and the end
            sValue = getExactQueryValue(sValue);
            newQuerryPart = getComparisionWithOperatorQueryPart(equalOperator, sFieldName, sValue, bUpperCase, includeNullValues);
        } else {// if value not in exact search query
            // Both the conjunction and the single-LIKE paths use the one-argument
            // searchCriteriaForLike, so '%' wrapping follows the global EXACT_SEARCH parameter
            // rather than a caller's flag: with it off, "abc" becomes LIKE '%abc%'.
            if(isConjunctionSearch(sValue)) {// check if exact search is disabled and it contain more than one word eg.: asd asd
                List<String> searchValues = searchCriteriaForConjunctionLike(conjunctionValuesForLike(sValue));

                // Part of query eg. : ("lower(customerdict1.uzytkownik) LIKE 'ASD%' AND "
                //                   + "lower(customerdict1.uzytkownik) LIKE 'ABC%')
                newQuerryPart = getConjunctionWithOperatorQueryPart(likeOperator, searchValues, sFieldName, isPositiveValue, bUpperCase, includeNullValues);
            } else {
                // Part of query eg. : "lower(customerdict1.uzytkownik) LIKE 'ASD%'"
                newQuerryPart = getComparisionWithOperatorQueryPart(likeOperator, sFieldName, searchCriteriaForLike(sValue), bUpperCase, includeNullValues);
            }
        }

        return newQuerryPart;
    }

    /**
     * Positive terms are joined with AND, so every word must match, and negated terms with OR, so
     * it is enough for one word to be missing: NOT LIKE with ["%a%", "%b%"] gives "f NOT LIKE
     * '%a%' OR f NOT LIKE '%b%'".
     */
    private static String getConjunctionWithOperatorQueryPart(String operator, List<String> searchValues, String sFieldName, boolean isPositiveValue, boolean bUpperCase, boolean includeNullValues) {
        StringBuilder newQuerryPart = new StringBuilder();

        String connector = isPositiveValue ? " AND " : " OR ";
        if (bUpperCase) {
            // The first term is written without a connector and the remaining terms are each
            // preceded by it.
            searchValues.stream()
                .findFirst()
                .ifPresent (
                        value -> {
                            newQuerryPart.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName));
                            newQuerryPart.append(" ");
                            newQuerryPart.append(operator);
                            newQuerryPart.append(" ");
                            newQuerryPart.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + value + "'"));
                        }
                );
            // skip first one, because it is already in query
            searchValues.stream()
                .skip(1)
                .forEach(
                        value -> {
                            newQuerryPart.append(connector);
                            newQuerryPart.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName));
                            newQuerryPart.append(" ");
                            newQuerryPart.append(operator);
                            newQuerryPart.append(" ");
                            newQuerryPart.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + value + "'"));
                        }
                );
			// The IS NULL alternative is added once after all terms; callers put the whole result
			// inside parentheses.
			if ("NOT LIKE".equalsIgnoreCase(operator) && includeNullValues) {
				newQuerryPart.append(" OR " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName)+" IS NULL");
			}
        } else {
            // Case folding off: the column is used as given and each literal gets the SQL Server
            // collation when isMssql() is true.
            searchValues.stream()
                .findFirst()
                .ifPresent (
                    value -> {
                        newQuerryPart.append(sFieldName);
                        newQuerryPart.append(" ");
                        newQuerryPart.append(operator);
                        newQuerryPart.append(" '");
                        newQuerryPart.append(value);
                        newQuerryPart.append("'");
                        if(isMssql()) {// If it is MSSQL we have to add COLLATE
                            newQuerryPart.append(COLLATE_SQL_LATIN_1_GENERAL_CP_1_CS_AS);
                        }
                    }
                );
			searchValues.stream()
                .skip(1)
                .forEach(
                        value -> {
                            newQuerryPart.append(connector);
                            newQuerryPart.append(sFieldName);
                            newQuerryPart.append(" ");
                            newQuerryPart.append(operator);
                            newQuerryPart.append(" '");
                            newQuerryPart.append(value);
                            newQuerryPart.append("'");
                            if(isMssql()) {// If it is MSSQL we have to add COLLATE
                                newQuerryPart.append(COLLATE_SQL_LATIN_1_GENERAL_CP_1_CS_AS);
                            }
                        }
                );
			if ("NOT LIKE".equalsIgnoreCase(operator) && includeNullValues) {
				newQuerryPart.append(" OR " + sFieldName+" IS NULL");
			}
        }

        return newQuerryPart.toString();
    }

    private static boolean isMssql() {
        // Asks NativeSqlUtils for the database type on every call instead of caching it.
        return NativeSqlUtils.getDatabaseType().equals(DatabaseType.MSSQL);
    }

    /**
     * Returns "field op 'value'", with both sides wrapped in the case-insensitive expression when
     * bUpperCase is set. The value goes in between single quotes as given; quote doubling, where
     * applied, happens in callers such as createWhereClauseForIndex.
     */
    private static String getComparisionWithOperatorQueryPart(String operator, String sFieldName, String sValue, boolean bUpperCase, boolean includeNullValues) {
        String newQuerryPart;

        if (bUpperCase) {
            // Part of query eg. : "lower(customerdict1.uzytkownik) LIKE 'ASD"
            newQuerryPart = NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName) + " " + operator + " " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + sValue + "'");
			// Comparisons with NULL are never true in SQL, so negated operators get an IS NULL
			// alternative when asked: ("!=", "t.c", "x") gives "t.c != 'x' OR t.c IS NULL" outside
			// SQL Server.
			if (includeNullValues && ("NOT LIKE".equalsIgnoreCase(operator) || "!=".equalsIgnoreCase(operator))) {
				newQuerryPart = newQuerryPart
						+ " OR " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName)
						+ " IS NULL";
			}
        } else {
            // Part of query eg. : "customerdict1.uzytkownik LIKE 'ASD"
            newQuerryPart = sFieldName + " " + operator + " '" + sValue + "'";
			// The collation follows the literal and comes before any IS NULL part.
			if (isMssql()) {// If it is MSSQL we have to add COLLATE
                newQuerryPart = newQuerryPart + COLLATE_SQL_LATIN_1_GENERAL_CP_1_CS_AS;
            }

			if (includeNullValues && ("NOT LIKE".equalsIgnoreCase(operator) || "!=".equalsIgnoreCase(operator))) {
				newQuerryPart = newQuerryPart + " OR " + sFieldName + " IS NULL";
			}
        }

        return newQuerryPart;
    }

    /**
     * Every word is converted with exact search forced off, so each gets '%' on both sides: ["ab",
     * "c*"] becomes ["%ab%", "%c%"].
     */
    public static List<String> searchCriteriaForConjunctionLike(List<String> conjunctionValues) {
        return conjunctionValues.stream()
                .map(value -> {
                    return searchCriteriaForLike(value, false);
                })
                .collect(Collectors.toList());
    }

    /**
     * Splits on single spaces; inner runs of spaces would produce empty words, which is why
     * callers collapse spaces first.
     */
    public static List<String> conjunctionValuesForLike(String searchQuery) {
        return Arrays.asList(searchQuery.split(" "));
    }

    /**
     * True only when exact search is off and the value splits into at least two pieces on spaces,
     * e.g. "ab cd" but not "abcd".
     */
    public static boolean isConjunctionSearch(String searchQuery) {
        boolean exactSearch = SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH);

        return !exactSearch
                && StringUtils.isNotBlank(searchQuery)
                && searchQuery.split(" ").length > 1;
    }

    public static  String searchCriteriaForLike(String value) {
        return searchCriteriaForLike(value, SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH));
    }

    /**
     * Maps user wildcards to SQL LIKE: with exact search off, runs of spaces become '*' first;
     * then '*' becomes '%', '?' becomes '_', and valueForLike adds surrounding '%'. Example, exact
     * search off: "ab cd?" becomes "ab*cd?", then "ab%cd_", then "%ab%cd_%". Blank or null input
     * is returned unchanged.
     */
    public static  String searchCriteriaForLike(String value, boolean exactSearch) {
        if (StringUtils.isNotBlank(value)) {
            if(exactSearch != true){
                value = StringUtils.replaceAll(value, " +", "*");
            }
            value = StringUtils.replace(value, "*", "%");
            value = StringUtils.replace(value, "?", "_");
            value = valueForLike(value, exactSearch);
        }

        return value;
    }

    /**
     * Uses the global EXACT_SEARCH setting.
     */
    public static boolean isExactQuery(String value){
        return isExactQuery(value, SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH));
    }

    /**
     * A value is exact only when exact search is off and the value is wrapped in double quotes;
     * the length check rules out a single '"'. The value must not be null.
     */
    public static boolean isExactQuery(String value, boolean exactSearch){
        // if exact search is disabled and value starts and ends with " marks then it's exact query
        // and cannot be a standalone " mark
        if(exactSearch != true && (value.startsWith("\"") && 
                                   value.endsWith("\"")) && 
                                   value.length() > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the first and last characters, so the value must have at least two; callers check
     * isExactQuery first. "\"ab\"" gives "ab" and "\"\"" gives "".
     */
    public static String getExactQueryValue(String value) {
        return value.substring(1, value.length() - 1);
    }

    public static String valueForLike(String value) {
        return valueForLike(value, SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH));
    }

    /**
     * With exact search off, makes sure the value starts and ends with '%': "ab" becomes "%ab%"
     * and "%ab" becomes "%ab%". Empty input or exact search on leaves the value unchanged.
     */
    public static String valueForLike(String value, boolean exactSearch) {
        if (!StringUtils.isEmpty(value) && exactSearch != true) {
            if (!value.startsWith("%")) {
                value = "%" + value;
            }

            if (!value.endsWith("%")) {
                value += "%";
            }
        }

        return value;
    }

    // kontroluje dane przesylane z formularzy w celu wykrywania ataku typu SQL Injection
    // działa tylko dla pól, które mogą zawierać dowolne znaki (nie sprawdza numeric, boolean, custom, date, datetime, liczb w index_table etc.)
    public static String sanitizeStringInputForSQLInjection(String value) {
        // Doubles every single quote, so it's becomes it''s inside an SQL literal; null, empty and
        // whitespace-only values are returned as they are.
        if (StringUtils.isNotBlank(value)) {
            value = value.replace("'", "''");
            return value;
        }
        return value;
    }

    public static boolean isNumericSearchInput(String value) {
        // The value counts as numeric when Double.parseDouble accepts it, which includes forms
        // like " 2.5 ", "1e3", "NaN" and "Infinity".
        return Exceptions.safe(() -> Double.parseDouble(value));
    }

    /**
     * Matches one value against two columns joined by OR. A value with '*' becomes a LIKE pattern
     * wrapped by valueForLike under the global setting; any other value is an equality test.
     * Unlike createWhereStatement, this does not check whether the condition is already present.
     */
    public static String CreatWhereStatementOR(String sQuerry, String sFieldName1, String sFieldName2, String sValue, boolean bUpperCase){
    	String sField1;
    	String sField2;

    	if(sValue == null){
    		sValue = "";
    	}

    	if(sValue.compareToIgnoreCase("") != 0){
    		if(bUpperCase){
    			// Only the value is upper-cased here; the columns get the vendor's
    			// case-insensitive wrapper below.
    			sValue = sValue.toUpperCase();
    		}

    		if(sValue.indexOf("*") != -1){
    			sValue = sValue.replace('*', '%');

    			if(bUpperCase){
    				sField1 = NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName1);
    				sField2 = NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName2);
    				sQuerry += " and ( " + sField1 + " LIKE '" + valueForLike(sValue) + "' OR " + sField2 + " LIKE '" + valueForLike(sValue) + "' )";
    			} else {
    				sQuerry += " and ( " + sFieldName1 + " LIKE '" + valueForLike(sValue) + "' OR " + sFieldName2 + " LIKE '" + valueForLike(sValue) + "' )";
    			}
    		} else {
    			if(bUpperCase){
    				sField1 = NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName1);
    				sField2 = NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName2);
    				sQuerry += " and ( " + sField1 + " = '" + sValue + "' OR " + sField2 + " = '" + sValue + "' )";
    			} else {
    				sQuerry += " and ( " + sFieldName1 + " = '" + sValue + "' OR " + sFieldName2 + " = '" + sValue + "' )";
    			}
    		}
    	}

        return sQuerry;
    }

    public static String creatWhereStatementOr(String sQuerry, List<String> sFields, String sValue, boolean bUpperCase, boolean includeNullValues){
        // Each column gets its own condition (not a list field, backslash escaping on), empty ones
        // are dropped, and the rest are ORed: columns [a, b] with "x" under exact search give "
        // and ( ( a = 'x' ) OR ( b = 'x' ) ) ", with the collation added on SQL Server. When every
        // part is empty the joined text is "", which any query contains, so nothing is appended.
        String newQueryPart = sFields.stream()
                .map(field -> buildWhereStatementPart(field, sValue, bUpperCase, false, true, includeNullValues))
                .filter(StringUtils::isNotBlank)
                .map(wherePart -> "( " + wherePart + " )")
                .collect(Collectors.joining(" OR "));
        String result = sQuerry;

        if (!result.contains(newQueryPart)) {
            result += " and ( " + newQueryPart + " ) ";
        }

        return result;
    }

    /**
     * Each non-empty bound is reformatted by CoreTools.formatDateString and turned by Date.parse
     * into epoch milliseconds, which are compared as a quoted literal; both bounds are inclusive
     * and either may be left out. Date.parse throws IllegalArgumentException for text it cannot
     * read.
     */
    public static String creatWhere2ValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2){
    	String q = sQuerry;

    	long time;

    	if(sValue != null && sValue.compareToIgnoreCase("") != 0){
    	    sValue = CoreTools.formatDateString(sValue);
            time = Date.parse(sValue);
            q += " and " + sFieldName + " >= '" + time + "'";

    	}

    	if(sValue2 != null && sValue2.compareToIgnoreCase("") != 0){
    	    sValue2 = CoreTools.formatDateString(sValue2);
            time = Date.parse(sValue2);
            q +=  " and " + sFieldName + " <= '" + time + "'";
    	}

    	return q;
    }

    public static String createWhereTwoStringValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2) {
        // Appends the from/to condition only when at least one bound is non-blank.
        String partialQuery = buildFromToPartialQuery(sFieldName, sValue, sValue2);
        String result = sQuerry;

        if (StringUtils.isNotBlank(partialQuery)) {
            result += " and " + partialQuery;
        }

        return result;
    }

    public static String createWhereTwoStringValuesStatementOr(String sQuerry, List<String> sFields, String sValue, String sValue2) {
        // The same bounds are applied to every column and the per-column conditions are ORed, so a
        // row matches when any one column falls in range.
        String partialQuery = sFields.stream()
                .map(field -> buildFromToPartialQuery(field, sValue, sValue2))
                .filter(StringUtils::isNotBlank)
                .map(wherePart -> "( " + wherePart + " )")
                .collect(Collectors.joining(" OR "));
        String result = sQuerry;

        if (StringUtils.isNotBlank(partialQuery)) {
            result += " and ( " + partialQuery + " ) ";
        }

        return result;
    }

    /**
     * Example: from "a" and to "c" give "f >= 'a' and f <= 'c'"; only to "c" gives "f <= 'c'";
     * both blank give "". The values are compared as text by the database.
     */
    private static String buildFromToPartialQuery(String sFieldName, String sValue, String sValue2) {
        String partialQuery = "";

        if (StringUtils.isNotBlank(sValue)) {
            partialQuery = sFieldName + " >= '" + sValue + "'";
        }

        if (StringUtils.isNotBlank(sValue2)) {
            String andPart = (StringUtils.isNotBlank(sValue)? " and " : "");
            partialQuery += andPart + sFieldName + " <= '" + sValue2 + "'";
        }

        return partialQuery;
    }
    
    /**
     * Numeric bounds go in unquoted after passing the parse check; a rejected bound throws
     * NumberFormatException, and since q is local the partly built text is discarded.
     */
    public static String creatWhere2NumericValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2){
    	String q = sQuerry;
    	
    	if(StringUtils.isNotBlank(sValue)){
    		if(!isNumericSearchInput(sValue)) {
    			throw new NumberFormatException("Zmienna " + sValue + " posiada niepoprawny format");
    		}
    		q = q + " and " + sFieldName + " >= " + sValue;
    	}
    	if(StringUtils.isNotBlank(sValue2)){
    		if(!isNumericSearchInput(sValue2)) {
    			throw new NumberFormatException("Zmienna " + sValue2 + " posiada niepoprawny format");
    		}
    		q = q +  " and " + sFieldName + " <= " + sValue2;
    	}
    	return q;
    }
    
    /**
     * metoda konwertuje podane wartosci do double
     * @param sQuerry - zapytanie
     * @param sFieldName - pole to porownania
     * @param sValue - dolna wartosc
     * @param sValue2 - gorna wartosc
     * @return
     */
    
    public static String creatWhereCasting2DoubleValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2){
    	// Same as the plain numeric version, but the column is cast to double by the native
    	// implementation before each comparison.
    	String q = sQuerry;
    	
    	if(StringUtils.isNotBlank(sValue)){
    		if(!isNumericSearchInput(sValue)) {
    			throw new NumberFormatException("Zmienna " + sValue + " posiada niepoprawny format");
    		}
    		q = q + " and " + NativeDatabase.getImplementation().convertedToDoubleStatement(sFieldName) + " >= " + sValue;
    	}
    	if(StringUtils.isNotBlank(sValue2)){
    		if(!isNumericSearchInput(sValue2)) {
    			throw new NumberFormatException("Zmienna " + sValue2 + " posiada niepoprawny format");
    		}
    		q = q +  " and " + NativeDatabase.getImplementation().convertedToDoubleStatement(sFieldName) + " <= " + sValue2;
    	}
    	return q;
    }
    
    /**
     * metoda konwertuje podane wartosci do integera
     * @param sQuerry - zapytanie
     * @param sFieldName - pole to porownania
     * @param sValue - dolna wartosc
     * @param sValue2 - gorna wartosc
     * @return
     */
    
    public static String creatWhereCasting2IntegerValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2){
    	// Same again, with the column cast to integer before each comparison.
    	String q = sQuerry;
    	
    	if(StringUtils.isNotBlank(sValue)){
    		if(!isNumericSearchInput(sValue)) {
    			throw new NumberFormatException("Zmienna " + sValue + " posiada niepoprawny format");
    		}
    		q = q + " and " + NativeDatabase.getImplementation().convertedToIntegerStatement(sFieldName) + " >= " + sValue;
    	}
    	if(StringUtils.isNotBlank(sValue2)){
    		if(!isNumericSearchInput(sValue2)) {
    			throw new NumberFormatException("Zmienna " + sValue2 + " posiada niepoprawny format");
    		}
    		 q = q +  " and " + NativeDatabase.getImplementation().convertedToIntegerStatement(sFieldName) + " <= " + sValue2;
    	}
    	return q;
    }

    /**
     * Boolean.parseBoolean treats anything other than "true" (in any letter case) as false, and
     * the dialect renders the literal. Both values are ANDed as equalities, so "true" together
     * with "false" matches no row.
     */
    public static String createWhere2BooleanValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2){
    	String q = sQuerry;
    	
    	if(sValue != null && sValue.compareToIgnoreCase("") != 0){
    		String value1 = HibernateUtil.getDialect().toBooleanValueString(Boolean.parseBoolean(sValue));
    		q += " and " + sFieldName + " = '" + value1 + "'";
    	}
    	
    	if(sValue2 != null && sValue2.compareToIgnoreCase("") != 0){
    		String value2 = HibernateUtil.getDialect().toBooleanValueString(Boolean.parseBoolean(sValue2));
    		q +=  " and " + sFieldName + " = '" + value2 + "'";
    	}
    	
    	return q;
    }
    
    /**
     * Both bounds are inclusive and inserted as quoted text without parsing, so their format is
     * left to the database.
     */
    public static String creatWhere2DateValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2){
    	String q = sQuerry;

    	if(sValue != null && sValue.compareToIgnoreCase("") != 0){
    		q = q + " and " + sFieldName + " >= '" + sValue + "'";
    	}

    	if(sValue2 != null && sValue2.compareToIgnoreCase("") != 0){
    		q = q + " and " + sFieldName + " <= '" + sValue2 + "'";
    	}
    	
    	return q;
    }

    /**
     * Bounds are given in days and compared in milliseconds: "1" becomes 86400000.0f, which
     * float-to-string conversion writes as 8.64E7. A bound that does not parse as a float is
     * skipped silently.
     */
    public static String creatWhere2DeadlineValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2){
    	float time;
    	String q = sQuerry;
    	
    	if(sValue != null && sValue.compareToIgnoreCase("") != 0){
    		try{
    			time = new Float(sValue);
    			time = time * 1000 * 3600 * 24;
    			q = q + " and " + sFieldName + " >= " + time;
    		}catch(Exception e){}
    	}
    	
    	if(sValue2 != null && sValue2.compareToIgnoreCase("") != 0){
    		try{
    			time = new Float(sValue2);
    			time = time * 1000 * 3600 * 24;
    			q = q +  " and " + sFieldName + " <= " + time;
    		}catch(Exception e){}
    	}
    	
    	return q;
    }
    
    
    /**
     * Looks up the index table name for a process type and uses the first matching record. If none
     * exists, it stores a new mapping in a separate transaction and returns "pm_idx_" plus the id,
     * e.g. "invoice" gives "pm_idx_invoice".
     */
    public static String getProcessTypesTable(final String sProcId){
    	log.trace("******************** GetProcessTypesTable( String sProcId ) ********************");
    	
    	List<ProcessTypesTable> records = TransactionWrapper.get().doInHibernateTransaction(
                session -> {
                    String sQuerry = "select z from ProcessTypesTable as z " +
                                     "where SProcessTypeName = :processTypeName";
                    
                    log.info("sQuerry: " + sQuerry);
                    // The type name is bound as a query parameter rather than joined into the HQL
                    // text.
                    return session.createQuery(sQuerry).setParameter("processTypeName", sProcId).list();
                });
    	
    	ProcessTypesTable procesType = null;
		if(records.size() > 0){
			procesType = records.get(0);
    	}
			
		String sProcessTypeTable = "";
		if(procesType != null){
			sProcessTypeTable = procesType.getSProcessIndecesTable();
		} else {
			// The name returned below follows the same pattern that saveProcessTapesTable stores,
			// so later lookups find the same name.
			saveProcessTapesTable(sProcId);
			sProcessTypeTable = "pm_idx_" + sProcId;
		}
    	
		return sProcessTypeTable;
    }
    
    private static void saveProcessTapesTable(String processTypeName) {
        log.trace("******************** SaveProcessTapesTable( String processTypeName ) ********************");
        
        // Runs in its own transaction, apart from the lookup in getProcessTypesTable.
        TransactionWrapper.get().doInHibernateTransaction(session -> {
                ProcessTypesTable processType = new ProcessTypesTable();
                processType.setSProcessTypeName(processTypeName);
                processType.setSProcessIndecesTable("pm_idx_" + processTypeName);
                session.save(processType);
            });
    }
    
    public static List<ActionTable> getActionByProcessId(final String id){
    	log.trace("******************** getActionByProcessId( String id ) ********************");

    	// Returns every ActionTable row whose actionValue equals the id, or an empty list when
    	// none match.
    	return TransactionWrapper.get().doInHibernateTransaction(
            session -> {
                String sQuerry = "select z from ActionTable as z " +
                                 "where actionValue = :actionValue";
                return session.createQuery(sQuerry).setParameter("actionValue", id).list();
            });
    }
    
    public static List<HibernateFilter> filtersFrom(Map<String, Object> filters) {
        // Non-blank strings become case-insensitive LIKE filters, with '*' mapped to '%' and '%'
        // wrapping decided by the global setting: "ab*" with exact search off gives ILIKE "%ab%".
        // Blank strings are dropped, and values of any other type, including null, become equality
        // filters.
        return filters.entrySet().stream()
                      .map(filter -> {
                          String property = filter.getKey();
                          Object value = filter.getValue();
                          if (value instanceof String) {
                              String stringValue = (String) value;
                              if (StringUtils.isNotBlank(stringValue)) {
                                  if (stringValue.contains("*")) {
                                      stringValue = stringValue.replace("*", "%");
                                  }
                                  return new SimpleHibernateFilter(property, valueForLike(stringValue),
                                          FilterOperator.ILIKE);
                              }
                              return null;
                          } else {
                              return new SimpleHibernateFilter(property, value, FilterOperator.EQ);
                          }
                      })
                      .filter(Objects::nonNull)
                      .collect(Collectors.toList());
    }

    public static String createWhereClauseForIndex(VariableListForm var, String colName) {
		// Chooses the condition by variable type; the result either starts with " and " or is
		// empty. Single quotes in both values are doubled before any SQL is built.
		String type = var.getVarType();
		String value = sanitizeStringInputForSQLInjection(var.getVarValue());
		String value2 = sanitizeStringInputForSQLInjection(var.getVarValue2());
		String searchMode = var.getSearchMode();
		String formOperator = StringUtils.isNotBlank(var.getVarOperator()) ? var.getVarOperator() : "=";

		// When both values are blank there is nothing to filter, except for the "custom" type,
		// which goes down the numeric path and also yields "" there.
		if (!StringUtils.isNotBlank(value) && !StringUtils.isNotBlank(value2) && !(type.equalsIgnoreCase("custom"))) {
			return "";
		}

		if (isNumericType(type)) {
			String whereStatement = "";

			if (StringUtils.isNotBlank(value)) {
				whereStatement = createNumericWhereStatement(type, value, " >= ", searchMode, formOperator, var,
						colName);
			}

			// The second value is used only in range or default mode, as the inclusive upper
			// bound.
			if (StringUtils.isNotBlank(value2) && searchMode != null
					&& (searchMode.equals("range") || searchMode.equals("default"))) {
				whereStatement = whereStatement
						+ createNumericWhereStatement(type, value2, " <= ", searchMode, formOperator, var, colName);
			}

			return whereStatement;

		} else if (type.equalsIgnoreCase("date") || type.equalsIgnoreCase("dateTime")) {
			// A date that does not parse is reported as a ServiceException with the localized
			// invalid-date message.
			try {
				String whereStatement = "";

				if (StringUtils.isNotBlank(value)) {
					whereStatement = createDateOrDateTimeWhereStatement(type, value, " >= ", searchMode, formOperator,
							var, colName);
				}

				if (StringUtils.isNotBlank(value2) && searchMode != null
						&& (searchMode.equals("range") || searchMode.equals("default"))) {
					whereStatement = whereStatement + createDateOrDateTimeWhereStatement(type, value2, " <= ",
							searchMode, formOperator, var, colName);
				}

				return whereStatement;
			} catch (ParseException pe) {
				throw invalidDateFormatException(pe);
			}
		} else if ((type.equalsIgnoreCase("boolean")) && StringUtils.isNotBlank(value)) {
			// The boolean value is inserted as given between quotes, with no conversion by the
			// dialect.
			return String.format(" and %s%s'%s'", colName, "=", value);
		} else if (type.equalsIgnoreCase("list")) {
			// List variables use exact matching and case-insensitive comparison, and ';' lists
			// still work through buildWhereStatementPart.
			return createWhereStatement("", colName, value, true, type.equalsIgnoreCase("list") ? true : false, true, true);
		} else {
			// Escaping changes only the values kept on the form; the SQL below is built from value
			// and value2, which were read before this.
			var.setVarValue(HtmlEscape.escapeHtml(var.getVarValue(),
					HtmlEscapeType.HTML4_NAMED_REFERENCES_DEFAULT_TO_DECIMAL,
					HtmlEscapeLevel.LEVEL_1_ONLY_MARKUP_SIGNIFICANT));
			var.setVarValue2(HtmlEscape.escapeHtml(var.getVarValue2(),
					HtmlEscapeType.HTML4_NAMED_REFERENCES_DEFAULT_TO_DECIMAL,
					HtmlEscapeLevel.LEVEL_1_ONLY_MARKUP_SIGNIFICANT));

			// Range mode compares the column as text between the two values, with both bounds
			// inclusive.
			if (var.getSearchMode() != null && var.getSearchMode().equals("range")) {
				return createWhereTwoStringValuesStatement("", colName, value, value2);
			}
			// sixth parameter escapes the '\' sign in search operator (only for PostgreSQL)
			// seventh parameter includes null values in negated conditions
			return createWhereStatement("", colName, value, true, false,true,true);
		}
	}

    private static boolean isNumericType(String type) {
		// "custom" counts as numeric, so its values must pass the numeric check.
		return type.compareToIgnoreCase("integer") == 0 || type.compareToIgnoreCase("float") == 0 || type.compareToIgnoreCase("custom") == 0;
	}

	private static String comparisonOperator(String operator) {
		// Accepts one or two characters from <, >, = and ! after trimming and returns the operator
		// untrimmed: ">=" and "<>" pass, while "like" throws IllegalArgumentException.
		if (!operator.trim().matches("[<>=!]{1,2}")) {
			throw new IllegalArgumentException("Niepoprawny operator: " + operator);
		}
		return operator;
	}

	/**
	 * In single mode, or with no mode, the form's operator is used; in range or default mode the
	 * fixed rangeSearchOperator is used and the form's operator is reset to "=". Any other mode
	 * gives "".
	 */
	private static String createNumericWhereStatement(String type, String value, String rangeSearchOperator,
			String searchMode, String formOperator, VariableListForm var, String colName) {

		if (type.compareToIgnoreCase("float") == 0) {
			// Float input may use a decimal comma: "1,5" becomes "1.5" before the numeric check.
			value = value.replace(",", ".");
		}
		if (value.equals("")) {
			value = null;
		}
		if (value != null && isNumericType(type)
				&& !isNumericSearchInput(value)) {
			throw new NumberFormatException("Zmienna " + value + " posiada niepoprawny format");
		}
		if (((searchMode != null && searchMode.equals("single")) || searchMode == null) && StringUtils.isNotBlank(value)) {
			return String.format(" and %s%s%s", colName, comparisonOperator(formOperator), value);
		} else if (searchMode != null && (searchMode.equals("range") || searchMode.equals("default"))) {
			// Side effect on the form: in range mode the stored operator becomes "=".
			var.setVarOperator("=");
			return String.format(" and %s%s%s", colName, rangeSearchOperator, value);
		} else {
			return "";
		}
	}

	/**
	 * In single mode with "=", a dateTime value becomes an inclusive BETWEEN covering its whole
	 * minute, or its whole day when no time is given; a date value and other operators give a
	 * single comparison. In range or default mode a non-blank value gets the fixed bound operator.
	 */
	private static String createDateOrDateTimeWhereStatement(String type, String value, String rangeSearchOperator,
			String searchMode, String formOperator, VariableListForm var, String colName) throws ParseException {

		if (((searchMode != null && searchMode.equals("single")) || searchMode == null) && StringUtils.isNotBlank(value)) {
			if(formOperator.equals("=")) {
				if (type.equalsIgnoreCase("dateTime")) {
					String date = getDateQueryPart(value);
					String endMinute = getEndMinute(value);
					// The upper end comes from getEndMinute, so a value with hours and minutes
					// matches every second of that minute.
					return String.format(" and (%s%s%s%s%s)", colName, " between ", date, " and ", endMinute);
				} else {
					return String.format(" and %s%s%s", colName, formOperator,
							getDateQueryPart(value));
				}
			} else
				return String.format(" and %s%s%s", colName, comparisonOperator(formOperator),
						getDateQueryPart(value));
		} else if (searchMode != null && (searchMode.equals("range") || searchMode.equals("default"))) {
			if(StringUtils.isNotBlank(value)) {
				var.setVarOperator("=");
				return String.format(" and %s%s%s", colName, rangeSearchOperator, getDateQueryPart(value));
			}
		}

		return "";
	}

	/**
	 * Parses the form value, then asks the native implementation for a timestamp literal with
	 * seconds when the input had seconds, and the minute-level form otherwise.
	 */
	public static String getDateQueryPart(String date) throws ParseException {
		Date parsedDate = parseFormDate(date);

		if (isDateFormatWithSeconds(date)) {
			return NativeDatabase.getImplementation().getTimestampWithSecondsQueryPart(parsedDate);
		}
		return NativeDatabase.getImplementation().getTimestampQueryPart(parsedDate);
	}

	/**
	 * The pattern is chosen by colon count: two or more colons mean date with hours, minutes and
	 * seconds, one means hours and minutes, none means date only. Non-lenient parsing rejects
	 * out-of-range fields such as month 13.
	 */
	public static Date parseFormDate(String date) throws ParseException {
		DateFormat dateFormat;
		if (isDateFormatWithSeconds(date)) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		} else if (date.contains(":")) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		} else {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		}
		dateFormat.setLenient(false);
		return dateFormat.parse(date);
	}

	public static void validateFormDate(String date) {
		// Blank input is accepted without checking; anything else must parse or a ServiceException
		// is thrown.
		if (StringUtils.isBlank(date)) {
			return;
		}

		try {
			parseFormDate(date);
		} catch (ParseException pe) {
			throw invalidDateFormatException(pe);
		}
	}

	public static ServiceException invalidDateFormatException(Throwable cause) {
		return new ServiceException(MessageHelper.getMessage("Nieprawidlowy_format_daty"), cause);
	}

	private static boolean isDateFormatWithSeconds(String date) {
		// A value such as "10:20:30" splits into three parts on ':' and therefore counts as having
		// seconds.
		return date.split(":").length > 2;
	}

	private static String getEndMinute(String dateValue) throws ParseException {
		// A value with a time gets ":59" added, giving the last second of that minute; a plain
		// date gets " 23:59:59", the last second of that day.
		if(dateValue.contains(":")) {
			return getDateQueryPart(dateValue + ":59");
		}
		return getDateQueryPart(dateValue + " 23:59:59");
	}

	public static String createProcessStateWhereStatement(String fieldName, String value) {
		// Each ';' item becomes an equality test and the tests are ORed: "a;b" gives " and ( f =
		// 'a' OR f = 'b' ) ". Blank input gives "".
		if (StringUtils.isBlank(value)) {
			return "";
		}

		StringBuilder query = new StringBuilder();
		List<String> values = Arrays.asList(value.split(";"));
        for (String status : values) {
            if (query.length() > 0) {
                query.append(" OR ");
            }
            query.append(String.format("%s = '%s'", fieldName, status));
        }

		return String.format(" and ( %s ) ", query);
	}

	public static String createTaskStateWhereStatement(String fieldName, String value) {
		// Items are ORed as in createProcessStateWhereStatement, except "open%".
		if (StringUtils.isBlank(value)) {
			return "";
		}

		StringBuilder query = new StringBuilder();
		List<String> values = Arrays.asList(value.split(";"));
		// "open%" covers the specific "open." states, so those items are removed:
		// "open%;open.x;closed" keeps only "open%" and "closed".
		if (values.contains("open%")) {
			values = values.stream().filter(status -> !status.startsWith("open.")).collect(Collectors.toList());
		}
        for (String status : values) {
            if (query.length() > 0) {
                query.append(" OR ");
            }

            if (status.equals("open%") ) {
            	// This item is written against activities.state with a fixed numeric bound,
            	// whatever fieldName was passed.
            	query.append("activities.state <= 1000005");
			} else {
				query.append(String.format("%s = '%s'", fieldName, status));
			}
        }

		return String.format(" and ( %s ) ", query);
	}
}
