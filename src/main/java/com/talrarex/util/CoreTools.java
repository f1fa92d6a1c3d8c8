/*
 * Static helpers that move data between Shark workflow processes, Hibernate sessions and plain
 * JDBC connections. Document index values are read from and written to per-document-class tables
 * named pm_idx000 plus the class id, with one idx000-prefixed column per index id. Process
 * variable values go to a per-process-type table, whose name GetProcessTypesTable resolves or
 * registers before any write. Process creation fills default variables from marker strings,
 * sequences and a name mask. Search views and their share records are queried per user and group,
 * and default search values expand user, unit and group markers; only the logger is shared state.
 */
package com.talrarex.util;

import com.talrarex.database.ActionTable;
import com.talrarex.database.ActivatedTimeTable;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.ProcessTypesTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.UserViewSharePermissionLevel;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.PositionalParametersQuery;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.customfile.ComponentFile;
import com.valdador.pwfl.customfile.ComponentFileImpl;
import com.valdador.pwfl.customfile.CustomFile;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.database.length.ColumnLengthUtils;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.search.SearchCancellationHandler;
import com.valdador.pwfl.search.SearchCancelledException;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ComponentFactory;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.valdador.pwfl.workflow.simulation.duplicated.context.sequencer.SimulationSequencerService;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.QueryTimeoutException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Every member is static. Unless a caller passes in a session, Shark transaction or statement,
 * each method opens its own Hibernate transaction, Shark transaction or JDBC connection, and it
 * commits or closes it before returning.
 */
public class CoreTools
{
    private static Logger log = Logger.getLogger(CoreTools.class);
    /**
     * Zwraca opis dokumentu o zadanym fileId.
     * 
     * @param sDocClassId
     * @param sFileId
     * @return
     */
    public static DocumentData GetDocumentByFileId(String sDocClassId, String sFileId)
    {
        // Loads the one index row of a file from its document-class table and turns every typed
        // column into a display string. GetAllIndecies supplies the index definitions in order.
        // The same list first declares each column's Hibernate type for SimpleQuery, then drives
        // the conversion of the returned row into IndexData entries. The method returns null when
        // no row matches and throws NonUniqueResultException when more than one does.
        log.info("GetDocumentByFileId:" + sDocClassId + "," + sFileId);
        DocumentData dd = null;

        // Columns and tables are named by id. For document class 7 and index 12, the query reads
        // column idx00012 from table pm_idx0007.
        String sColumnNamePrefix = "idx000";
        String sIndecesTable     = "pm_idx000" + sDocClassId;

        // The full pattern formats dateTime indices and the expiration date, and the short pattern
        // formats date indices. A new instance is built per call, so no formatter is shared
        // between threads.
        SimpleDateFormat sdf        = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfsmall   = new SimpleDateFormat("yyyy-MM-dd");

        // The definitions come back ordered by indexOrderId, so the IndexData list built below
        // follows that same order.
        ArrayList alIndecies = GetAllIndecies(sDocClassId);
        // The file id is parsed to a long before it is placed in the query, so only a plain number
        // reaches the SQL text. A non-numeric id throws NumberFormatException to the caller.
        long lFileId = Long.parseLong(StringUtils.trim(sFileId));
        // The row id is selected a second time under the alias idxid so that it can be typed and
        // read apart from the table's own columns.
        String sQuerry = "select " + sIndecesTable + ".id as idxid, " + sIndecesTable + ".* from " + sIndecesTable +
            " where fileid = '" + lFileId + "'";

        // These four fixed columns exist in every document-class table. The code reads them by
        // these exact keys after the query.
        Map<String, Type> scalars = new HashMap<>();
        scalars.put("idxid", StandardBasicTypes.LONG);
        scalars.put("fileid", StandardBasicTypes.LONG);
        scalars.put("expiretion_date", StandardBasicTypes.TIMESTAMP);
        scalars.put("expired", StandardBasicTypes.INTEGER);

        // A null type ends the loop, so any later index gets no declared type. Types other than
        // the five handled here also get no entry in the map.
        for (int i = 0; i < alIndecies.size(); i++)
        {
            IndexTable indexTable = (IndexTable) alIndecies.get(i);

            String sName = indexTable.getId().toString();
            String sType = indexTable.getIndexType();

            if (sName == null || sType == null)
            {
                break;
            } else
            {
                // A list index is stored as text, just like a string index.
                if (sType.compareToIgnoreCase("string") == 0 ||
                    sType.compareToIgnoreCase("list") == 0)
                {
                    scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.STRING);
                } else if (sType.compareToIgnoreCase("float") == 0)
                {
                    scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.DOUBLE);
                } else if (sType.compareToIgnoreCase("integer") == 0)
                {
                    scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.LONG);
                } else if (sType.compareToIgnoreCase("date") == 0 ||
                            sType.compareToIgnoreCase("dateTime") == 0)
                {
                    scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.TIMESTAMP);
                }
            }
        }
        // The scalar map fixes each column's Java type. The result rows are maps keyed by the
        // aliases declared above.
        SimpleQuery simpleQuery = new SimpleQuery(sQuerry, scalars);
        List<Map<String, Object>> resultList = simpleQuery.list(-1, -1);

        // A file id must map to at most one index row in a class. Several rows is treated as an
        // error rather than quietly taking the first.
        if (resultList.size() > 1)
        {
            throw new NonUniqueResultException(resultList.size());
        }
        
        if (resultList.size() < 1)
        {
            return null;
        }

        Map<String, Object> resultRow = resultList.get(0);
        // The id, file id and expired columns are unboxed, so the row must hold non-null values
        // there. The expiration date may be null, and then it becomes an empty string.
        long id = (long) resultRow.get("idxid");
        long fileId = (long) resultRow.get("fileid");
        Date expiretionDate = (Date) resultRow.get("expiretion_date");
        int expired = (int) resultRow.get("expired");

        String sExpiretionDate = expiretionDate != null ? sdf.format(expiretionDate) : "";
        dd = new DocumentData(id, fileId, sExpiretionDate, "", expired);
        dd.setLDocClassId(Long.valueOf(sDocClassId));

        // This loop walks the same definitions in the same order and stops on the same null check
        // as the typing loop. Because of that, each column read here was typed above.
        for (int i = 0; i < alIndecies.size(); i++)
        {
            IndexTable indexTable = (IndexTable) alIndecies.get(i);
            String sName = indexTable.getId().toString();
            String sType = indexTable.getIndexType();
            String sValue = "";

            if (sName == null || sType == null)
            {
                break;
            } else
            {
                // Each value is formatted by its index type. A float 12.5 gives "12.5", an integer
                // 40 gives "40", a date gives "2024-03-05", and a dateTime gives "2024-03-05
                // 14:30:00". A null value, or a type not listed, yields an empty string, but the
                // entry is still added.
                Object value = resultRow.get(sColumnNamePrefix + sName);

                if (sType.compareToIgnoreCase("string") == 0 ||
                    sType.compareToIgnoreCase("list") == 0)
                {
                    sValue = value != null ? (String) value : "";
                } else if (sType.compareToIgnoreCase("float") == 0)
                {
                    sValue = value != null ? ((Double) value).toString() : "";
                } else if (sType.compareToIgnoreCase("integer") == 0)
                {
                    sValue = value != null ? ((Long) value).toString() : "";
                } else if (sType.compareToIgnoreCase("date") == 0)
                {
                    sValue = value != null ? sdfsmall.format((Date) value) : "";
                } else if (sType.compareToIgnoreCase("dateTime") == 0)
                {
                    sValue = value != null ? sdf.format((Date) value) : "";
                }
                // The index id is parsed back from its string form, so the IndexData id equals the
                // IndexTable id.
                IndexData ID = new IndexData(new Long(sName), sValue);
                ID.setName(indexTable.getIndexName());
                dd.getAlIndecies().add(ID);
            }
        }
        return dd;
    }

    /**
     * Indices for a given document class
     *
     * @param docClassId specifies for which document class the indices are to be taken out
     *
     * @return returns a list of IndexTable objects.
     */
    public static ArrayList GetAllIndecies(String docClassId)
    {
        // Reads every index definition of a document class, ordered by indexOrderId, inside its
        // own Hibernate transaction. It returns null both when docClassId is null and when the
        // query fails, and it rolls back the transaction on failure.
        log.trace("******************** GetAllIndecies( String docClassId ) ********************");

        List<IndexTable> records = null;
        Session session = null;
        Transaction tx = null;
        try
        {
            // A null class id skips the database entirely, and the method then returns the
            // still-null record list.
            if (docClassId != null)
            {
                String sQuerry = "select z from IndexTable as z where docclassId = '" + docClassId + "' order by indexOrderId";
                log.info("sQuerry: " + sQuerry);
                session = HibernateUtil.getSession();
                tx = session.beginTransaction();

                records = session.createQuery(sQuerry).list();

                session.flush();
                tx.commit();
            }

            return (ArrayList) records;
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            try {tx.rollback();} catch (HibernateException he)
            {
                log.error(he.getMessage(), he);
            }
            return null;
        }
    }

    /**
     * Retrieves data from a mapping string, returns a keyValue map for the index id index name
     *
     * @param sValues mapping String
     *
     * @return map with keyValue  taken from the mapping string
     */
    public static HashMap<String, String> getReverseMappingForAction(String sValues)
    {
        // Parses an action mapping such as "12=Amount&15=Date" into {"12":"Amount","15":"Date"},
        // with index id keys and right-hand side values. Each id is checked against the
        // document-class index finder inside one Hibernate transaction. An unknown id throws
        // IllegalArgumentException from the callback, and a non-numeric left side throws
        // NumberFormatException. Pairs without a value, such as "12=" or "12", are skipped.
        // getMappingForAction reads the same format with keys and values swapped.
        HashMap<String, String> map = new HashMap<>();
        
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            if (!StringUtils.isEmpty(sValues))
            {
                String[] sSets = sValues.split("&");

                for (int i = 0; i <  sSets.length; i++)
                {
                    String[]sSet = sSets[i].split("=");

                    if (sSet.length > 1)
                    {
                        Long indexId = Long.parseLong(sSet[0]);
                        if (FinderFactory.getDocumentClassIndexFinder().get(indexId) == null)
                        {
                            throw new IllegalArgumentException("Index id = " + indexId
                                    + " nie istnieje w tabeli indeksów. Sprawdź mapowanie indeksów w akcjach na klasie dokumentów");
                        }
                        map.put(sSet[0], sSet[1]);
                    }
                }
            }
            return map;
        });
    }

    /**
     * Writes new index values for one document row with a single UPDATE on pm_idx000 plus the
     * class id. Each map key must be a numeric index id. Its IndexTable type decides how the value
     * is rendered: as a dialect date literal, a numeric literal, a timestamp, a quoted boolean, or
     * a bound string parameter. The method returns false when nothing can be set, the document id
     * is not a number, a date or number cannot be parsed, or the statement fails, and true once
     * executeUpdate succeeds.
     */
    @Deprecated(since = "4.2", forRemoval = true)
    public static boolean UpdateIndeciesToDB(HashMap<String, Object> hmIndecies, String sDocClassId, String sDocumentId)
    {
        String sIndecesTable = "pm_idx000" + sDocClassId;

        log.info("hmIndecies.keySet():" + hmIndecies.keySet().size());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<String> sQuerryExpressions = new ArrayList<>();
        List<String> stringParameters = new ArrayList<>();

        // The keys are copied into an array once, and each value is read by key inside the loop.
        Object[] aObj = hmIndecies.keySet().toArray();

        for (int y = 0; y < aObj.length; y++)
        {
            String sVariableName = (String) aObj[y];
            log.info("sVariableName:"+sVariableName);
            Object objValue = hmIndecies.get(aObj[y]);
            String sVariableValue = "";
            // Each value is first turned into a string by its Java type. Double, Float, Long,
            // Boolean and Date are converted, and any other object is cast to String. A value of
            // another type, such as Integer, therefore fails with ClassCastException.
            if(objValue instanceof Double)
            {
                log.info("double");
                sVariableValue = ""+(Double)objValue;

                if(sVariableValue != null)
                    sVariableValue = sVariableValue.replaceAll(",", ".");

            }
            else if(objValue instanceof Float)
            {
                log.info("float");
                sVariableValue = ""+(Float)objValue;

                if(sVariableValue != null)
                    sVariableValue = sVariableValue.replaceAll(",", ".");
            }
            else if(objValue instanceof Long)
            {
                log.info("Long");
                sVariableValue = ((Long)objValue).toString();
            }
            else if(objValue instanceof Boolean)
            {
                log.info("bool");
                sVariableValue = ((Boolean)objValue).toString();
            }
            else if(objValue instanceof java.util.Date)
            {
                // A Date becomes "yyyy-MM-dd HH:mm:ss". For a date index, the split below sees
                // three dash parts with a long last part, leaves the text as it is, and the
                // yyyy-MM-dd parse then keeps only the leading date. For example, "2024-03-05
                // 10:00:00" is written as "2024-03-05".
                log.info("Date1");
                java.util.Date dt = (java.util.Date)objValue;
                log.info(dt.toLocaleString());
                sVariableValue = sdf.format(new java.util.Date(dt.getTime()));
            }
            else
            {
                log.info("string");
                sVariableValue = (String)objValue;
            }

            // getIndex parses the key as a Long. A non-numeric key or an unknown id gives null,
            // the error is only logged, and that entry adds no SET expression.
            IndexTable idx = getIndex(sVariableName);

            if(idx == null)
            {
                log.error("Index o nazwie "+sVariableName+" nie istnieje! Sprawdz konfiguracje systemu!");
            }
            else
            if(idx!= null && idx.getIndexType().compareToIgnoreCase("date") == 0)
            {
                if(sVariableValue == null)
                    sVariableValue = "";
                sVariableValue = sVariableValue.replaceAll("[\\\\]","-");
                sVariableValue = sVariableValue.replaceAll("[.]","-");
                String[] sTempDate = sVariableValue.split("[-]");
                if(sTempDate.length == 3)
                {
                    if(sTempDate[2].length()==4)
                    {
                        sVariableValue = sTempDate[2] + "-" + sTempDate[1] + "-" + sTempDate[0];
                    }
                }
                else
                {
                    sVariableValue = "";
                }
                log.info("date string:"+sVariableName+"type:"+idx.getIndexType());

                if(sVariableValue != null &&
                    sVariableValue.compareToIgnoreCase("") != 0)
                {
                    // The parse and format round trip is lenient by default in SimpleDateFormat,
                    // so it normalizes the value. "2024-3-5" becomes "2024-03-05", and
                    // "2024-13-01" rolls over to "2025-01-01". Only text that cannot be parsed at
                    // all makes the whole update return false.
                    try
                    {
                        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
                        sVariableValue = sdfDate.format(sdfDate.parse(sVariableValue));
                    }
                    catch (ParseException e)
                    {
                        log.error(e.getMessage(), e);
                        return false;
                    }
                    // Oracle needs an explicit to_date call with a matching mask. The other
                    // databases take the ISO date as a quoted string.
                    if(NativeSqlUtils.getDatabaseType() == DatabaseType.Oracle)
                    {
                        sVariableValue = "to_date('" + sVariableValue + "','YYYY-MM-DD')";
                    }
                    else
                    {
                        sVariableValue = "'" + sVariableValue + "'";
                    }
                    sQuerryExpressions.add("idx000" + sVariableName + " = " + sVariableValue);
                }
                else
                {
                    sQuerryExpressions.add("idx000" + sVariableName + " = null ");
                }
            }
            else
            if(idx.getIndexType().compareToIgnoreCase("float") == 0 ||
                idx.getIndexType().compareToIgnoreCase("integer") == 0)
            {
                if (sVariableValue != null)
                {
                    sVariableValue = sVariableValue.replaceAll(",", ".");
                }

                if (sVariableValue != null && sVariableValue.compareToIgnoreCase("") != 0)
                {
                    try
                    {
                        sQuerryExpressions.add("idx000" + sVariableName + " = " + toSqlLiteral(sVariableValue) + " ");
                    }
                    catch (NumberFormatException e)
                    {
                        log.error(e.getMessage(), e);
                        return false;
                    }
                } else
                {
                    // An empty numeric value is written as 0, not null.
                    sQuerryExpressions.add("idx000" + sVariableName + " = 0 ");
                }
            }
            else
            if(idx.getIndexType().compareToIgnoreCase("datetime") == 0)
            {
               if(!StringUtils.isEmpty(sVariableValue))
               {
                List<String> dateFormatPatterns = Arrays.asList("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
                Date date = null;

                for (String dateFormatPattern : dateFormatPatterns)
                {
                    try
                    {
                        DateFormat format = new SimpleDateFormat(dateFormatPattern);
                        date = format.parse(sVariableValue);
                    } catch (ParseException e)
                    {
                        log.warn("Failed to map index value " + sVariableValue + " to datetime using format '"
                                + dateFormatPattern + "'", e);
                        continue;
                    }

                    break;
                }

                if (date == null)
                {
                    continue;
                }

                // The database implementation renders the timestamp literal, so the SQL text
                // matches the dialect in use.
                sQuerryExpressions.add("idx000" + sVariableName + " = " + NativeDatabase.getImplementation()
                        .getTimestampWithSecondsQueryPart(date));
               }
               else
               {
                   sQuerryExpressions.add("idx000" + sVariableName + " = null ");
               }
            }
            else
            if(idx.getIndexType().compareToIgnoreCase("boolean") == 0)
            {
                if (StringUtils.isEmpty(sVariableValue))
                {
                    sQuerryExpressions.add("idx000" + sVariableName + " = null ");
                } else
                {
                    sVariableValue = sVariableValue.equalsIgnoreCase("on") || sVariableValue.equalsIgnoreCase("true") ? "true" : "false";
                    sQuerryExpressions.add("idx000" + sVariableName + " = '" + Boolean.valueOf(sVariableValue) + "' ");
                }
            }
            else
            {
                sQuerryExpressions.add("idx000" + sVariableName + " = ? ");
                stringParameters.add(sVariableValue);
            }
        }

        // With no usable entry, for example when every key is unknown, no statement is sent and
        // the caller gets false.
        if (sQuerryExpressions.isEmpty())
        {
            log.warn("Brak indeksów do zaktualizowania - zapytanie nie zostanie wykonane");
            return false;
        }

        String joinedExpressions = String.join(" , ", sQuerryExpressions);

        // The document id is parsed so that the WHERE clause holds only a number. Unparsable input
        // returns false before any database work.
        long lDocumentId;
        try
        {
            lDocumentId = Long.parseLong(StringUtils.trim(sDocumentId));
        }
        catch (NumberFormatException e)
        {
            log.error(e.getMessage(), e);
            return false;
        }

        String sQuerry = "UPDATE " + sIndecesTable + "   SET  " + joinedExpressions + " WHERE id = '" + lDocumentId + "'";
        log.debug(sQuerry);

        final String preparedQuery = sQuerry;
        // doReturningWork runs on the JDBC connection of the wrapper's Hibernate session, so the
        // update joins that transaction. Parameters are bound 1-based in list order. Any execution
        // error is logged and turned into false rather than thrown.
        Boolean result = TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.doReturningWork(connection -> {
                PreparedStatement statement = null;
                try {
                    statement = connection.prepareStatement(preparedQuery);
                    
                    for (int i = 0; i < stringParameters.size(); i++)
                    {
                        statement.setString(i + 1, stringParameters.get(i));
                    }

                    statement.executeUpdate();
                    return true;
                }
                catch (Exception e1)
                {
                    log.error(e1.getMessage(), e1);
                }
                finally
                {
                    try {statement.close();} catch(SQLException sqle)
                    {
                        log.error(sqle.getMessage(), sqle);
                    }
                }
                return false;
            });
        });
        return result;
    }


    /**
     * Return an index item with text parameter.
     *
     * @param id specifies what index is going to be returned
     *
     * @return returns an index item with a filled id parameter.
     */
    public static IndexTable getIndex(String id)
    {
        // Loads one index definition by its numeric id in its own transaction. A missing row, a
        // null id or a non-numeric id all end in null, because new Long throws
        // NumberFormatException, which the catch below logs.
        log.trace("******************** getIndex( String id ) ********************");

        IndexTable indexTable = null;
        Session session = null;
        Transaction tx = null;
        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            indexTable = session.get(IndexTable.class, new Long(id));
            session.flush();
            tx.commit();
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            try {tx.rollback();} catch (HibernateException he)
            {
                log.error(he.getMessage(), he);
            }
        }
        return indexTable;
    }

    /**
     * Returns data from all actions for the given  document class.
     *
     * @param docClassId specifies for which document class all actions are to be taken out
     *
     * @return  returned data from all actions
     */
    public static ArrayList<ActionTable> GetAllActions(String docClassId)
    {
        // Reads every action configured for a document class in its own transaction, and returns
        // null if the query or commit fails. The class id is written straight into the HQL text,
        // so it must be a numeric id.
        Session session = null;
        Transaction tx = null;
        try
        {
            String sQuerry = "select z from ActionTable as z where docclassId = '" + docClassId + "'";
            log.info("sQuerry: " + sQuerry);
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            
            ArrayList<ActionTable> records = (ArrayList)session.createQuery(sQuerry).list();

            session.flush();
            tx.commit();

            return records;
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            try {tx.rollback();} catch (HibernateException he)
            {
                log.error(he.getMessage(), he);
            }
            return null;
        }
    }

    /**
     * Passes straight through to LanguageUtils, which resolves the display name from the XPDL
     * translations.
     */
    public static String getProcessName(I18Nxpdl xpdl, String processName, String processDefId)
    {
        return LanguageUtils.getProcessName(xpdl, processName, processDefId);
    }
   /**
     * Returns the full name of the given user
     *
     * @param sUserName the user name of a user whose full_name value will be returned
     *
     * @return the user full name, or the user name when it can't be retrieved
     */
    public static String GetRealUserName(String sUserName)
    {
        // Asks Shark's user administration for the display name. Any failure falls back to the
        // login name, so a non-null input always gives a non-null result.
        try {
            return Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(sUserName);
        }
        catch(Exception e) {
            log.warn("Błąd pobierania pełnej nazwy użytkownika:" + e.getMessage());
            return sUserName;
        }
    }
    
    /**
     * Builds "Last First" from the cached user info. Each part is trimmed, and so is the joined
     * result, so a missing first name gives just "Smith" and two missing parts give "". Simulation
     * mode skips the lookup, and any lookup failure also returns the login name unchanged.
     */
    public static String getFullNameReversed(String userName) {
        if (SimulationUtils.isInSimulation()) {
            log.warn("Błąd pobierania pełnej nazwy użytkownika: W trybie symulacji procesów nie jest możliwe getFullNameReversed");
            return userName;
        }
        try {
            UserInfoCache userInfoCache = SpringContext.getBean(UserInfoCache.class);
            UserInfo userInfo = userInfoCache.get(userName);
            return StringUtils.trimToEmpty(StringUtils.trimToEmpty(userInfo.getLastName()) + " " + StringUtils.trimToEmpty(userInfo.getFirstName()));
        } catch (Exception e) {
            log.warn("Błąd pobierania pełnej nazwy użytkownika:" + e.getMessage());
            return userName;
        }
    }

    /**
     * Turns text into a value of the requested class. Integer-like types drop spaces, so "1 000"
     * becomes 1000. Double and Float also read a comma as the decimal point, so "1 234,5" becomes
     * 1234.5. A ComponentFile string is a file id loaded through CustomFileService. Classes not
     * handled here give null, and null text with a numeric class throws.
     */
    public static final Object parseStringToObject(String stringToParse, Class<?> cType) throws NumberFormatException, NullPointerException
    {

        if (cType.equals(String.class))
        {
            return stringToParse;
        }
        else
        if (cType.equals(Long.class) || cType.equals(long.class))
        {
            stringToParse = stringToParse.replaceAll(" ", "");
            return Long.parseLong(stringToParse);
        }
        else
        if (cType.equals(Integer.class) || cType.equals(int.class))
        {
            stringToParse = stringToParse.replaceAll(" ", "");
            return Integer.parseInt(stringToParse);
        }
        else
        if (cType.equals(Double.class) || cType.equals(double.class))
        {
            stringToParse = stringToParse.replaceAll(",", ".").replaceAll(" ", "");
            return Double.parseDouble(stringToParse);
        }
        else
        if (cType.equals(Float.class) || cType.equals(float.class))
        {
            stringToParse = stringToParse.replaceAll(",", ".").replaceAll(" ", "");
            return Float.parseFloat(stringToParse);
        }
        else
        if (cType.equals(Short.class) || cType.equals(short.class))
        {
            stringToParse = stringToParse.replaceAll(" ", "");
            return Short.parseShort(stringToParse);
        }
        else
        if (cType.equals(Byte.class) || cType.equals(byte.class))
        {
            stringToParse = stringToParse.replaceAll(" ", "");
            return Byte.parseByte(stringToParse);
        }
        else if (cType.equals(Boolean.class) || cType.equals(boolean.class))
        {
            // Boolean.parseBoolean returns true only for "true" in any case, so "yes" or "1"
            // become false.
            return Boolean.parseBoolean(stringToParse);
        }
        else
        if (cType.equals(LocalDate.class))
        {
            // A LocalDate is parsed with Joda's default ISO parser. LocalDateTime, by contrast,
            // needs the exact "yyyy-MM-dd HH:mm:ss" pattern.
            return LocalDate.parse(stringToParse);
        }
        else
        if (cType.equals(LocalDateTime.class))
        {
            DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
            builder.appendPattern("yyyy-MM-dd HH:mm:ss");
            return LocalDateTime.parse(stringToParse, builder.toFormatter());
        }
        else if (cType.equals(ComponentFile.class)) {
            CustomFileService customFileService = SpringContext.getBean(CustomFileService.class);
            stringToParse = stringToParse.replaceAll(" ", "");
            Long id = Long.parseLong(stringToParse);
            CustomFile customFile = customFileService.getFile(id);
            return new ComponentFileImpl(customFile);
        }
        else if (cType.isArray()) {
        	try {
        		JSONArray jsonArray = new JSONArray(stringToParse);
        		Class<?> elementClass = cType.getComponentType();
        		int arrayLen = jsonArray.length();
        		Object array = Array.newInstance(elementClass, arrayLen);
            	for (int i = 0; i < arrayLen; i++) {
            		Object element = parseStringToObject(jsonArray.getString(i), elementClass);
            		Array.set(array, i, element);
            	}
            	return array;
        	} catch (JSONException e) {
        		throw new ServiceException(e);
        	}
        }
        return null;
    }

    /**
     * Reports whether text would parse as the given class, without any cleanup. So "1 000" for
     * Long or "1,5" for Double report false here, even though parseStringToObject accepts them.
     * Boolean and String always pass, LocalDate must match "yyyy-MM-dd", and ComponentFile, arrays
     * and other classes give false. Null text counts as unparseable for the integer types, but
     * Double.parseDouble and Float.parseFloat throw NullPointerException on null, and that
     * propagates.
     */
    public static final boolean isParseableToType(String sTest, Class<?> cType) throws NullPointerException
    {
        if(cType.equals(Long.class) || cType.equals(long.class))
        {
            try
            {
                Long.parseLong(sTest);
                return true;
            }
            catch (NumberFormatException nfe)
            {
                return false;
            }
        }
        else
        if(cType.equals(Integer.class) || cType.equals(int.class))
        {
            try
            {
                Integer.parseInt(sTest);
                return true;
            }
            catch (NumberFormatException nfe)
            {
                return false;
            }
        }
        else
        if(cType.equals(Double.class) || cType.equals(double.class))
        {
            try
            {
                Double.parseDouble(sTest);
                return true;
            }
            catch (NumberFormatException nfe)
            {
                return false;
            }
        }
        else
        if(cType.equals(Float.class) || cType.equals(float.class))
        {
            try
            {
                Float.parseFloat(sTest);
                return true;
            }
            catch (NumberFormatException nfe)
            {
                return false;
            }
        }
        else
        if(cType.equals(Short.class) || cType.equals(short.class))
        {
            try
            {
                Short.parseShort(sTest);
                return true;
            }
            catch (NumberFormatException nfe)
            {
                return false;
            }
        }
        else
        if(cType.equals(Byte.class) || cType.equals(byte.class))
        {
            try
            {
                Byte.parseByte(sTest);
                return true;
            }
            catch (NumberFormatException nfe)
            {
                return false;
            }
        }
        else
        if(cType.equals(Boolean.class) || cType.equals(boolean.class) || cType.equals(String.class))
        {
            return true;
        }
        else
        if(cType.equals(LocalDate.class))
        {
            try {
                DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
                builder.appendPattern("yyyy-MM-dd");
               LocalDate.parse(sTest, builder.toFormatter());

                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }
        else
        if(cType.equals(LocalDateTime.class))
        {
            try {
                DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
                builder.appendPattern("yyyy-MM-dd HH:mm:ss");
                LocalDateTime.parse(sTest, builder.toFormatter());
                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }

        return false;
    }

    
    /**
     * Ustawia domyślna zmienne dla procesu.
     * 
     * @param sUserName
     * @param proc
     * @param sProcDefId
     * @param pack
     * @return 
     */
    public static boolean SetDefaultVariablesForCreateProcess( String sUserName, WfProcess proc, 
    String sProcDefId, org.enhydra.shark.xpdl.elements.Package pack )
    {
        // Runs the default-variable setup in a Shark transaction of its own and commits it. Any
        // Throwable empties the engine caches, rolls back and returns false. The finally block
        // always unlocks the processes and releases the transaction, and each cleanup step has its
        // own try, so one failing step does not skip the next.
        boolean bRet = false;
        SharkTransaction st = null;
        try
        {
            st = Shark.getInstance().createTransaction();
            bRet = CoreTools.SetDefaultVariablesForCreateProcess( st, sUserName, proc, sProcDefId, pack );
            st.commit();   
        } catch( Throwable t )
        {
            log.error( t.getMessage(), t );
            try
            {
                Shark.getInstance().emptyCaches( st );
            } catch( Exception te )
            {
                log.error( te.getMessage(), te );
            }
            try
            {
                st.rollback();
            } catch( Exception tef )
            {
                log.error( tef.getMessage(), tef );
            }
        } finally
        {
            try
            {
                Shark.getInstance().unlockProcesses( st );
            } catch( Exception te )
            {
                log.error( te.getMessage(), te );
            }
            try
            {
                st.release();
            } catch( Exception tef )
            {
                log.error( tef.getMessage(), tef );
            }
        }        
        return bRet;
    }
    /**
     * Fills a new process's context from the XPDL initial values in up to five attempts. An
     * exception that escapes an attempt is logged and the loop retries, and after the fifth
     * failure the method returns false. The inner steps catch their own errors, so only failures
     * in reading the context, looking up the workflow process or writing the context trigger a
     * retry.
     */
    public static boolean SetDefaultVariablesForCreateProcess(SharkTransaction st, String sUserName, 
    WfProcess proc, String sProcDefId, org.enhydra.shark.xpdl.elements.Package pack)
    {
        for (int i = 0; i < 5; i++)
        {
            try
            {
                log.info("SetDefaultVariablesForCreateProcess for:"+i+" procsess:"+proc.key(st));

                Map processContextMap = proc.process_context(st);

                // The map is cleared, so SetProcessContext below receives only the variables
                // assigned in this attempt.
                processContextMap.clear();

                try
                {
                    // A fresh copy of the context is read to test whether the process definition
                    // declares the variable. Only then is the initiator's login stored.
                    Map tempProcessContextMap = proc.process_context(st);
                    if (tempProcessContextMap.containsKey("Initiator"))
                    {
                        Object c = processContextMap.get("Initiator");
                        c = sUserName;
                        processContextMap.put("Initiator", c);
                    }
                    else
                    {
                        log.info("Zmienna initiator nie została ustawiona gdyż nie ma jej w definicji procesu.");
                    }
                }
                catch (Exception e)
                {
                    log.info("Zmienna initiator nie została ustawiona gdyż nie ma jej w definicji procesu.", e);
                }

                try
                {
                    // The key "ProccessId" must match the variable name used in the definition. It
                    // receives the process key.
                    Map tempProcessContextMap = proc.process_context(st);
                    if (tempProcessContextMap.containsKey("ProccessId"))
                    {
                        Object c = processContextMap.get("ProccessId");
                        c = proc.key(st);
                        processContextMap.put("ProccessId", c);
                    }
                    else
                    {
                        log.info("Zmienna ProccessId nie została ustawiona gdyż nie ma jej w definicji procesu.");
                    }
                }
                catch (Exception e)
                {
                    log.info("Zmienna ProccessId nie została ustawiona gdyż nie ma jej w definicji procesu.", e);
                }

                WorkflowProcess wp = pack.getWorkflowProcess(sProcDefId);
                int iVarSetLength = wp.getAllVariables().size();

                try
                {
                    Map tempProcessContextMap = proc.process_context(st);
                    for (int y = 0; y < iVarSetLength; y++)
                    {
                        // The variable name is taken by position from a fresh key array on every
                        // pass. The loop count comes from the same variable map.
                        String sVariableName = (String) wp.getAllVariables().keySet().toArray()[y];
                        DataField dataField = wp.getDataField(sVariableName);
                        if (dataField != null)
                        {
                            // The initial value is trimmed before the marker tests. A null initial
                            // value throws, and the surrounding catch then stops processing the
                            // remaining variables, although the values already collected are still
                            // written.
                            String sInitialValue = dataField.getInitialValue().trim();
                            log.info("sInitialValue: " + sInitialValue);

                            // c starts as the engine's current value, and sValue is its text when
                            // it is a String. Marker presence is tested on the initial value, but
                            // the text substitutions work on that current value.
                            Object c = tempProcessContextMap.get(sVariableName);
                            String sValue = "";

                            if (c instanceof String)
                                sValue = (String) c;

                            // A date-time field with no initial value is forced to null, and it is
                            // still stored below, so the context holds an explicit null rather
                            // than a default.
                            if (ParseUtils.isDateTimeField(dataField) && StringUtils.isEmpty(sInitialValue))
                                c = null;
                            if (sInitialValue.compareToIgnoreCase("<INITIATOR>") == 0)
                            {
                                c = sUserName;
                            }
                            // The full-name markers are compared with the current value, not the
                            // initial value.
                            if (sValue.compareToIgnoreCase("<INITIATORFULLNAME>") == 0)
                            {
                                c = GetRealUserName(sUserName);
                            }
                            if (sValue.compareToIgnoreCase("<INITIATORFULLNAMEREVERSED>") == 0)
                            {
                                c = getFullNameReversed(sUserName);
                            }
                            if (sInitialValue.compareToIgnoreCase("<CURRENTDATE>") == 0)
                            {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                String sDate = sdf.format(new java.util.Date());
                                c = sDate;
                            }
                            // <CURRENTTIME> is compared case-sensitively, unlike the other
                            // markers. getCurrentTime gives a Date for date-time fields and a
                            // "yyyy-MM-dd HH:mm" string otherwise.
                            if (sInitialValue.compareTo("<CURRENTTIME>") == 0)
                            {
                                c = getCurrentTime(dataField);
                            }
                            // Date parts replace their markers in sValue, and the replacements
                            // build on one another. In March 2024, "INV/<RRRR>/<MM>" becomes
                            // "INV/2024/03". getYear plus 1900 gives the four-digit year.
                            if (sInitialValue.contains("<RRRR>"))
                            {
                                String sDate = "" + (new java.util.Date().getYear() + 1900);
                                sValue = sValue.replaceAll("(<RRRR>)", sDate);
                                c = sValue;
                                log.info("sValue:" + sValue);
                            }
                            if (sInitialValue.contains("<RR>"))
                            {
                                SimpleDateFormat sdf = new SimpleDateFormat("yy");
                                String sDate = sdf.format(new java.util.Date());
                                sValue = sValue.replaceAll("(<RR>)", sDate);
                                c = sValue;
                                log.info("sValue: " + sValue);
                            }
                            if (sInitialValue.contains("<MM>"))
                            {
                                SimpleDateFormat sdf = new SimpleDateFormat("MM");
                                String sDate = sdf.format(new java.util.Date());
                                sValue = sValue.replaceAll("(<MM>)", sDate);
                                c = sValue;
                                log.info("sValue:" + sValue);
                            }
                            if (sInitialValue.contains("<DD>"))
                            {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd");
                                String sDate = sdf.format(new java.util.Date());
                                sValue = sValue.replaceAll("(<DD>)", sDate);
                                c = sValue;
                                log.info("sValue:" + sValue);
                            }
                            // A run of N inside angle brackets takes the next value of a sequence
                            // named seq_, then the process definition id, then the variable name.
                            // When the year markers appear, the sequence name also gets the
                            // current year, so each year uses its own sequence. Simulation mode
                            // draws from SimulationSequencerService instead of the database
                            // sequences.
                            if (sInitialValue.matches(".*<N+>.*"))
                            {
                                log.info("sInitialValue: " + sInitialValue);
                                String sSequencer = "seq_" + sProcDefId + "_" + sVariableName;
                                if (sInitialValue.contains("<RR>") || sInitialValue.contains("<RRRR>"))
                                    sSequencer += "_" + Calendar.getInstance().get(Calendar.YEAR);

                                long lValue = SimulationUtils.isInSimulation() ?
                                    SpringContext.getBean(SimulationSequencerService.class).getNextSequenceValue(sSequencer) + 1 :
                                    SequenceUtils.getNextSequenceValue(sSequencer) + 1;

                                sValue = (String) c;
                                log.info("sValue:" + sValue);

                                // The number is padded with zeros to the count of N characters.
                                // For "<NNNN>", "<N" is at 0 and "N>" is at 4, so the width is 4
                                // and value 7 becomes "0007". Longer numbers are not cut.
                                int iStartPos = sInitialValue.indexOf("<N");
                                int iEndPos = sInitialValue.indexOf("N>");

                                String sNumber = "" + lValue;
                                int iNumLen = sNumber.length();

                                for (int g = 0; g <= iEndPos - iStartPos - iNumLen - 1; g++)
                                {
                                    sNumber = "0" + sNumber;
                                }

                                sValue = sValue.replaceAll("(<[N]+>)", sNumber);

                                c = sValue;
                                log.info("sValue: " + sValue);
                            }

                            // Only non-null values are written, except date-time fields, which may
                            // carry the explicit null set above.
                            if (c != null || ParseUtils.isDateTimeField(dataField))
                                processContextMap.put(sVariableName, c);
                        }
                    }
                }
                catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                }

                // This is the step that stores the assembled values in the engine. A failure here
                // escapes to the outer catch and triggers another attempt.
                SharkFunctions.SetProcessContext(st, proc, processContextMap);
                log.info("SetProcessContext OK");
                String procName = "";

                try
                {
                    // PROCESS_NAME_MASK is split on "_", and only the part after the first
                    // underscore is kept. Its run of # is replaced by a per-definition,
                    // per-version counter padded to the number of # characters, and VER by the
                    // version. With mask "X_REQ/###/VER", version 2 and counter 5, the name
                    // becomes "process_name_mask REQ/005/2". A missing attribute or a mask without
                    // "_" is only logged, and the name stays unchanged.
                    procName = wp.getExtendedAttributes().getFirstExtendedAttributeForName("PROCESS_NAME_MASK").getVValue();
                    log.info("maskName:" + procName);

                    String sVersion = proc.manager(st).version(st);
                    // The counter sequence is keyed by definition id and version, so each deployed
                    // version numbers its instances separately. One is added to the returned
                    // value.
                    String sSequencer = sProcDefId + "_" + sVersion;
                    long lProcCnt = SimulationUtils.isInSimulation() ?
                        SpringContext.getBean(SimulationSequencerService.class).nextValue(sSequencer, 0, 1) + 1 :
                        SequenceUtils.nextValue(sSequencer, 0, 1) + 1;

                    Integer iProcCnt = new Integer("" + lProcCnt);
                    log.info("ok21a");
                    String[] sTemp = procName.split("_");
                    procName = sTemp[0];
                    log.info("ok23");

                    procName = "" + procName;
                    log.info("procName:" + procName);
                    int iPos = sTemp[1].indexOf("#", 0);
                    int iLastPos = sTemp[1].lastIndexOf("#");

                    String sNumber = iProcCnt.toString();
                    int iNumLen = sNumber.length();

                    for (int g = 0; g <= iLastPos - iPos - iNumLen; g++)
                    {
                        sNumber = "0" + sNumber;
                    }
                    sTemp[1] = sTemp[1].replaceAll("[#]+", sNumber);
                    sTemp[1] = sTemp[1].replaceAll("[V][E][R]", sVersion);
                    procName = "process_name_mask " + sTemp[1].trim();
                    proc.set_name(st, procName);
                }
                catch (Exception e)
                {
                    log.error("", e);
                }
                log.info("SetDefaultVariablesForCreateProcess OK for:"+i+" procsess:"+proc.key(st));
            }
            catch(Exception e)
            {
                log.error("Exception in SetDefaultVariablesForCreateProcess:"+e.getLocalizedMessage(),e);
                if(i>=4)
                    return false;
                else
                {
                    log.error("Tring again",e);
                    continue;
                }
            }
            // Reaching this point means the attempt succeeded, so the retry loop ends.
            break;
        }
        return true;
    }

    public static Object getCurrentTime(DataField dataField)
    {
        return getCurrentTime(new VariableWrapper(dataField));
    }

    /**
     * Date-time variables receive a Date object. Other variables receive the text "yyyy-MM-dd
     * HH:mm", because they cannot hold a Date.
     */
    public static Object getCurrentTime(VariableWrapper varWrapper)
    {
        if(ParseUtils.isDateTimeField(varWrapper))
        {
            return new java.util.Date();
        }
        else
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            return sdf.format(new java.util.Date());
        }
    }

    /**
     * Saves the process variable values to the process index table within a new Shark transaction.
     *
     * @param request the request
     * @param currentActivity the activity whose process values are saved
     * @param processContextMap the values to save, or null to use the process context of the activity
     *
     * @return true if the values were saved
     *
     * @throws Exception if saving fails
     */

    public static boolean SaveVariableValuesToDB(HttpServletRequest request,
        WfActivity currentActivity, Map processContextMap) throws Exception
    {
        // Wraps the activity-based save in a new Shark transaction. Any failure empties the caches
        // and rolls back, then rethrows as RootException, keeping an existing RootException as it
        // is. ClearSharkTransaction always runs at the end.
        SharkTransaction st =  Shark.getInstance().createTransaction();
        boolean bRet = false;
        try
        {
            bRet = SaveVariableValuesToDB(st, request, currentActivity, processContextMap);
            st.commit();
        } catch (Throwable t)
        {
            Shark.getInstance().emptyCaches(st);
            st.rollback();
            if( t instanceof RootException )
                throw (RootException)t;
            throw new RootException(t);
        } finally
        {
            SharkFunctions.ClearSharkTransaction( st );
        }
        return bRet;
    }

    /**
     * Resolves which table holds a process type's variable values. The first registered
     * ProcessTypesTable record wins. When there is none, the default name is registered and
     * returned, so "leave" gives "pm_idx_leave". The table itself is not created here; the save
     * methods check for it separately.
     */
    public static String GetProcessTypesTable(String sProcId)
    {
        //pobieramy nazwe tabeli
        log.trace("******************** GetProcessTypesTable( String sProcId ) ********************");

        List<ProcessTypesTable> records = null;
        Session session = null;
        Transaction tx = null;

        try
        {
            String sQuerry = "select z from ProcessTypesTable as z where SProcessTypeName = (:processTypeName)";
            log.info("sQuerry: " + sQuerry);
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            records = session.createQuery(sQuerry).setParameter("processTypeName", sProcId).list();
            session.flush();
            tx.commit();
            
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            try {tx.rollback();} catch (HibernateException he)
            {
                log.error(he.getMessage(), he);
            }
        }

        ProcessTypesTable procesType = null;
        if (records.size() > 0)
            procesType = records.get(0);

        String sProcessTypeTable = "";
        if (procesType != null)
        {
            sProcessTypeTable = procesType.getSProcessIndecesTable();
        }
        else
        {
            SaveProcessTapesTable(sProcId);
            sProcessTypeTable = "pm_idx_" + sProcId;
        }

        return sProcessTypeTable;
    }

    /**
     * Persists the mapping from process type to pm_idx_ plus the type name in its own transaction.
     * Errors are only logged, so GetProcessTypesTable still returns the derived name even if this
     * write failed.
     */
    private static void SaveProcessTapesTable(String processTypeName)
    {
        log.trace("******************** SaveProcessTapesTable( String processTypeName ) ********************");

        Session session = null;
        Transaction tx = null;

        try
        {
            ProcessTypesTable processType = new com.talrarex.database.ProcessTypesTable();
            processType.setSProcessTypeName(processTypeName);
            processType.setSProcessIndecesTable("pm_idx_" + processTypeName);
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();

            session.save(processType);
            session.flush();
            tx.commit();
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            try {tx.rollback();} catch (HibernateException he)
            {
                log.error(he.getMessage(), he);
            }
        }
    }

    /**
     * Runs the session-based save inside one Hibernate transaction. sneakyThrows lets the checked
     * exceptions of the private overload pass through the lambda unchanged.
     */
    public static boolean SaveVariableValuesToDB( SharkTransaction ti,
    org.enhydra.shark.xpdl.elements.Package pack, WfProcess wfProcess, Map processContextMap) throws Exception
    {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            return (boolean) Exceptions.sneakyThrows(() -> {
                return SaveVariableValuesToDB(ti, session, pack, wfProcess, processContextMap);
            });
        });
    }

    /**
     * Mirrors a process's variables into its pm_idx table as one or more rows. A non-array string
     * variable holding several ';' parts spreads its parts over rows. Rows up to the existing
     * count are updated, extra rows are inserted, and existing rows beyond the needed count are
     * deleted. The statements are batched so that each bulk query stays within limits computed
     * from the parameter count and the value length. The method returns false only when the
     * package lacks the process definition, and true otherwise.
     */
    private static boolean SaveVariableValuesToDB( SharkTransaction ti, Session hibernateSession,
    org.enhydra.shark.xpdl.elements.Package pack, WfProcess wfProcess, Map processContextMap) throws Exception
    {

        log.info("SaveVariableValuesToDB");

        if(wfProcess != null)
        {

        // With no map given, the whole process context is saved.
        if(processContextMap == null )
            processContextMap = wfProcess.process_context(ti);

        String sQuerry = "";

        String sProcMgrName = wfProcess.manager(ti).name(ti);
        String sProcKey = wfProcess.key(ti);

        AdminMisc am = Shark.getInstance().getAdminInterface().getAdminMisc();
        String procId = am.getProcessMgrProcDefId(ti, sProcMgrName);

        // The table name must be resolved before the existence check. The table is then built from
        // the package's variable definitions when it is missing.
        String sIndecesTable = GetProcessTypesTable(procId);

        if (!HibernateUtil.tableExists(sIndecesTable))
        {
            log.info("tworzymy tabele dla podanego procesu ");
            DBUtils.createIndecesTable(pack, procId, sIndecesTable);
        }

        WorkflowProcess wp = pack.getWorkflowProcess(procId);

        if(wp == null)
        {
            return false;
        }
        // The quoted aliases keep the exact keys id and processId that the row maps are read with.
        // Ordering by id makes row i pair with the i-th oldest existing row.
        sQuerry = "Select id as \"id\", processId as \"processId\" from " + sIndecesTable + " where processId = '" +
            sProcKey + "' order by id asc";

        SimpleQuery processExistsQuery = new SimpleQuery(sQuerry, new HashMap<>());
        List<Map<String, Object>> processRows = processExistsQuery.list(hibernateSession, 0, 0);

        Vector<String> vProcessId = new Vector<>();

        processRows.forEach(row -> vProcessId.add(row.get("id") + ""));

        HashMap<String, String[]> hmVariable = new HashMap<>();

        // Split non-array values with several ';' separated entries into rows and truncate values to the column length
        Object[] aTempObj = processContextMap.keySet().toArray();

        int iMaxArraySize = 1;
        for (int z = 0; z < aTempObj.length; z++)
        {
            String sVariableName = (String) aTempObj[z];
            DataField dataField = wp.getDataField(sVariableName);
            if (dataField == null)
            {
                continue;
            }

            Object objValue = processContextMap.get(sVariableName);

            if (objValue instanceof String)
            {
                String sTempVal = (String) objValue;
                // maxLen comes from ColumnLengthUtils for this table, column and value, with the
                // two numeric arguments passed as given. Every stored piece is cut to it, so
                // "abcdef" with 4 becomes "abcd".
                int maxLen = ColumnLengthUtils.getValueMaxLengthForTable(sIndecesTable, sVariableName, sTempVal, 4000, 32766);

                String[] asTempVal = sTempVal.split(";", -1);

                if (!dataField.getIsArray() && asTempVal.length > 1)
                {
                    for (int i = 0; i < asTempVal.length; i++)
                    {
                        asTempVal[i] = truncateIfNeeded(asTempVal[i], maxLen);
                    }
                    hmVariable.put(sVariableName, asTempVal);

                    if (iMaxArraySize < asTempVal.length)
                    {
                        iMaxArraySize = asTempVal.length;
                    }
                }
                else
                {
                   processContextMap.put(sVariableName , truncateIfNeeded(sTempVal, maxLen));       
                }
            }
        }
        
        // The full context, overlaid with the given values, is used here only to size the batches.
        // The rows themselves are built from processContextMap.
        HashMap<String, Object> allProcessContextMap = (HashMap<String, Object>) SharkFunctions.GetProcessContext(ti, wfProcess);
        allProcessContextMap.putAll(processContextMap);
        
        // Taking the larger of the rows needed and the rows present makes the loops also visit
        // surplus existing rows, which are then deleted.
        int allRowsSize = iMaxArraySize > vProcessId.size() ? iMaxArraySize : vProcessId.size();
        int paramsCountInRow = Math.max(1, allProcessContextMap.keySet().size());
        
        // The rows per batch are capped twice. One cap is the value from
        // getMaxNumberOfInClauseParameters divided by the parameters per row. The other is
        // 120000000 divided by the estimated characters per row. With 1000 and 25 variables the
        // first cap is 40, with 3000 characters per row the second is 40000, so a batch holds 40
        // rows.
        int maxRowsInQueryLimitedByParametersCount = NativeDatabase.getImplementation().getMaxNumberOfInClauseParameters() / paramsCountInRow;
        int oneQueryParametersLength = calculateOneQueryParametersLength(allProcessContextMap, hmVariable);
        int maxRowsInQueryLimitedByParametersLength = 120000000 / Math.max(1, oneQueryParametersLength);
        
        int maxRowsInQuery = maxRowsInQueryLimitedByParametersCount < maxRowsInQueryLimitedByParametersLength ? maxRowsInQueryLimitedByParametersCount : maxRowsInQueryLimitedByParametersLength;
        
        // The batch count is the row count divided by the rows per batch, rounded up, so 95 rows
        // at 40 per batch make 3 batches.
        int loopCount =  new BigDecimal(allRowsSize).divide(new BigDecimal(maxRowsInQuery), RoundingMode.UP).intValue();
        // Each batch collects its INSERT and UPDATE statements as text joined by "; " with one
        // shared positional parameter list each. Surplus ids gather in a single DELETE whose id
        // list is opened with "(" here and closed by the last id.
        for (int l = 0; l < loopCount; l++) {
            boolean bCanMakeQuerryInsert = false;
            List<Object> queryParametersInsert = new ArrayList<>();
            StringBuffer sQuerryInsert = new StringBuffer("");
            boolean bCanMakeQuerryUpdate = false;
            List<Object> queryParametersUpdate = new ArrayList<>();
            StringBuffer sQuerryUpdate = new StringBuffer("");
            boolean bCanMakeQuerryDelete = false;
            StringBuffer sQuerryDelete = new StringBuffer(" DELETE FROM " + sIndecesTable + " WHERE processId = '" + sProcKey + "' AND (");
            // i is the absolute row index, so the split arrays and the existing ids are indexed
            // the same way in every batch.
            for (int i = l * maxRowsInQuery; i < (l + 1) * maxRowsInQuery; i++) {
                if (i < iMaxArraySize) {
                    if (i >= vProcessId.size()) {
                        sQuerryInsert.append(" INSERT INTO " + sIndecesTable + " ( processId ,");
                        // For every inserted row after the first, the given map is widened with
                        // the full process context, with the given values taking precedence. The
                        // extra rows therefore carry every defined variable, and the caller's map
                        // grows as well.
                        if (i != 0) {
                            HashMap<String, Object> hmAllProcessContextMap = (HashMap<String, Object>) SharkFunctions.GetProcessContext(ti, wfProcess);
                            hmAllProcessContextMap.putAll(processContextMap);

                            processContextMap.putAll(hmAllProcessContextMap);
                        }

                        // Columns and values are written in two passes over the same key array
                        // with the same skip rule, so the n-th placeholder always matches the n-th
                        // column.
                        Object[] aObj = processContextMap.keySet().toArray();
                        boolean bCanAdd = false;
                        for (int y = 0; y < aObj.length; y++) {
                            String sVariableName = (String) aObj[y];

                            DataField dataField = wp.getDataField(sVariableName);

                            if (dataField == null) {
                                continue;
                            }

                            if (bCanAdd) {
                                sQuerryInsert.append(", ");
                            }
                            sQuerryInsert.append(sVariableName).append(" ");
                            bCanAdd = true;
                        }
                        sQuerryInsert.append(") VALUES (?,");
                        queryParametersInsert.add(sProcKey);
                        bCanAdd = false;
                        for (int y = 0; y < aObj.length; y++) {
                            String sVariableName = (String) aObj[y];

                            DataField dataField = wp.getDataField(sVariableName);

                            if (dataField == null) {
                                continue;
                            }

                            Object objValue = null;
                            // A split variable supplies its i-th part, or its last part when it
                            // has fewer parts. With "A;B;C" and "X;Y", the rows become (A,X),
                            // (B,Y) and (C,Y).
                            if (hmVariable.containsKey(sVariableName)) {
                                String[] sVal = hmVariable.get(sVariableName);
                                if (sVal.length > i) {
                                    objValue = sVal[i];
                                } else {
                                    objValue = sVal[sVal.length - 1];
                                }
                            } else {
                                objValue = processContextMap.get(aObj[y]);
                            }
                            if (bCanAdd) {
                                sQuerryInsert.append(",");
                            }
                            sQuerryInsert.append("?");
                            // With the short timestamp property on, date-time values are stored as
                            // "yyyy-MM-dd HH:mm" text instead of Date objects. The property is
                            // read again for each value.
                            boolean useShortTimestampFormat = SystemProperties.getBoolean(DefinedSystemParameter.PM_IDX_SHORT_TIMESTAMP_FORMAT_ENABLED);
                            if (useShortTimestampFormat && ParseUtils.isDateTimeField(dataField))
                            objValue = convertValue(objValue);
                            queryParametersInsert.add(objValue);
                            bCanAdd = true;

                            bCanMakeQuerryInsert = true;
                        }
                        sQuerryInsert.append("); ");
                    } else {
                        // Update rows pick values the same way as inserts. The process key and the
                        // i-th existing id are appended last, in the order of the WHERE
                        // placeholders.
                        Object[] aObj = processContextMap.keySet().toArray();
                        boolean bCanAdd = false;

                        sQuerryUpdate.append(" UPDATE " + sIndecesTable + " SET ");
                        bCanAdd = false;
                        for (int y = 0; y < aObj.length; y++) {
                            String sVariableName = (String) aObj[y];

                            DataField dataField = wp.getDataField(sVariableName);

                            if (dataField == null) {
                                continue;
                            }

                            Object objValue = null;
                            if (hmVariable.containsKey(sVariableName)) {
                                String[] sVal = hmVariable.get(sVariableName);
                                if (sVal.length > i) {
                                    objValue = sVal[i];
                                } else {
                                    objValue = sVal[sVal.length - 1];
                                }
                            } else {
                                objValue = processContextMap.get(aObj[y]);
                            }
                            if (bCanAdd) {
                                sQuerryUpdate.append(" , ");
                            }
                            sQuerryUpdate.append(sVariableName).append("=?");
                            boolean useShortTimestampFormat = SystemProperties.getBoolean(DefinedSystemParameter.PM_IDX_SHORT_TIMESTAMP_FORMAT_ENABLED);
                            if (useShortTimestampFormat && ParseUtils.isDateTimeField(dataField))
                            objValue = convertValue(objValue);
                            queryParametersUpdate.add(objValue);
                            bCanAdd = true;

                            bCanMakeQuerryUpdate = true;
                        }
                        sQuerryUpdate.append(" WHERE processId=? AND id=?; ");
                        queryParametersUpdate.add(sProcKey);
                        queryParametersUpdate.add(Long.valueOf(vProcessId.get(i)));
                    }
                } else if (i < vProcessId.size()) {
                    sQuerryDelete.append(" id = " + vProcessId.get(i));
                    if (i < (l + 1) * maxRowsInQuery - 1 && i < vProcessId.size() - 1) {
                        sQuerryDelete.append(" OR ");
                    } else {
                        sQuerryDelete.append(" ) ");
                    }
                    bCanMakeQuerryDelete = true;
                }
            }

            // The batch runs inserts, then updates, then deletes on the caller's session, so all
            // of them join its transaction. wrapBulkedQueries adapts the multi-statement text to
            // the database in use.
            if (bCanMakeQuerryInsert) {
                String wrappedBuledQuery =
                        NativeDatabase.getImplementation().wrapBulkedQueries(sQuerryInsert.toString());
                PositionalParametersQuery positionalParametersQuery =
                        new PositionalParametersQuery(wrappedBuledQuery, queryParametersInsert.toArray());
                positionalParametersQuery.executeUpdate(hibernateSession);
            }
            if (bCanMakeQuerryUpdate) {
                String wrappedBuledQuery =
                        NativeDatabase.getImplementation().wrapBulkedQueries(sQuerryUpdate.toString());
                PositionalParametersQuery positionalParametersQuery =
                        new PositionalParametersQuery(wrappedBuledQuery, queryParametersUpdate.toArray());
                positionalParametersQuery.executeUpdate(hibernateSession);
            }
            if (bCanMakeQuerryDelete) {
                SimpleQuery deleteQuery = new SimpleQuery(sQuerryDelete.toString());
                deleteQuery.executeUpdate(hibernateSession);
            }
        }        
        }
        log.info("End SaveVariableValuesToDB");
        return true;
    }
    
    /**
     * Estimates the characters one row adds to a query. It sums each key's length and the length
     * of its value's text, and a split variable counts only its longest part. A key "a" with value
     * "xyz" and a key "b" with parts "1" and "22" give 1+3+1+2 = 7. Null values add only their
     * key.
     */
    private static int calculateOneQueryParametersLength(HashMap<String, Object> allProcessContextMap, HashMap<String, String[]> hmVariable) {
        int count = 0;
        if (allProcessContextMap != null) {
            Set<String> keys = allProcessContextMap.keySet();
            for (String key : keys) {    
                count += key.length();
                if (hmVariable != null && hmVariable.containsKey(key)) {
                    if (hmVariable.get(key) != null) {
                        count += Arrays.stream(hmVariable.get(key)).mapToInt(v -> v.toString().length()).max().orElse(0);
                    }
                    
                } else if (allProcessContextMap.get(key) != null) {
                    count += allProcessContextMap.get(key).toString().length();
                }
           }
        }
        return count;
    }

    /**
     * SimpleDateFormat.format accepts a Date or a Number. Any other object throws
     * IllegalArgumentException, and null stays null.
     */
    private static Object convertValue(Object objValue) {
        return objValue != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(objValue) : null;
    }
    
    /**
     * Deletes every row of a process from the given index table in a Spring transaction over the
     * Hibernate transaction manager. The process id is bound as a parameter, while the table name
     * is concatenated into the SQL. Failures are only logged, so callers cannot tell whether rows
     * were removed.
     */
    public static void rollbackPmIdxData(final String processId, final String pmIdxTable)
    {
        try
        {
            TransactionTemplate template =
                   new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
            template.execute(new TransactionCallbackWithoutResult()
            {
                protected void doInTransactionWithoutResult(TransactionStatus status)
                {
                    String sql = "DELETE FROM " + pmIdxTable + " WHERE processId = :processId";
                    QueryExecutor qe = ComponentFactory.getQueryExecutor();
                    SQLQuery sqlQuery = qe.createSQLQuery(sql);
                    sqlQuery.setParameter("processId", processId);
                    sqlQuery.executeUpdate();
                }
            });
        } catch (Exception e)
        {
            log.error("Error during removing records from pm_idx", e);
        }
    }

    /**
     * Activity-based save with the same row rules as the session-based overload, but without
     * batching. Existing ids are read through a separate JDBC connection, and each row gets its
     * own INSERT or UPDATE through PositionalParametersQuery. Each surplus row is deleted on its
     * own connection. The method returns false only when the workflow process is not found, and
     * true otherwise, even if some statements failed.
     */
    public static boolean SaveVariableValuesToDB(SharkTransaction ti, HttpServletRequest request,
    WfActivity currentActivity, Map processContextMap) throws Exception
    {
        boolean bRet = false;

        boolean bCanMakeQuerry = false;
        if(currentActivity != null)
        {
            if(processContextMap == null )
                processContextMap = currentActivity.process_context(ti);

            String sQuerry = "";

            boolean bProcessExist = false;

            // The process definition id and key come from the activity's container process.
            String sProcMgrName = currentActivity.container(ti).manager(ti).name(ti);
            String sProcKey = currentActivity.container(ti).key(ti);

            AdminMisc am = Shark.getInstance().getAdminInterface().getAdminMisc();
            String procId = am.getProcessMgrProcDefId(ti, sProcMgrName);

            String sIndecesTable = GetProcessTypesTable(procId);

            if (!HibernateUtil.tableExists(sIndecesTable))
            {
                log.info("tworzymy tabele dla podanego procesu.");
                DBUtils.createIndecesTable(SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(procId), procId, sIndecesTable);
            }

            String sName = "";
            WorkflowProcess wp = SharkFunctions.getWorkflowProcessById(ti, sProcKey);
            log.info("***SaveVariableValuesToDB***");
            log.info("ProcessId =" + procId);

            if(wp == null)
            {
                return false;
            }

            sName = wp.getName();

            int iVarSetLength = wp.getAllVariables().size();

            Vector<String> vProcessId = new Vector<>();

            // This query has no ORDER BY, so row i pairs with the i-th id in whatever order the
            // database returns.
            sQuerry = "Select id, processId from " + sIndecesTable + " where processId = '" +
                sProcKey + "'";

            Connection con = null;
            Statement st = null;
            try
            {
                // An error while reading ids is only logged. The id list may then be empty, and
                // every row is sent as an INSERT.
                con = DBUtils.connectToDB();
                if (!con.isClosed())
                {
                    st = con.createStatement();
                    ResultSet rs = null;

                    log.info("Start querry");
                    log.info("Querry: " + sQuerry);
                    rs = ExecuteQuery(sQuerry, st);
                    log.info("Querry completed");

                    while (rs.next())
                    {
                        bProcessExist = true;
                        long lId = rs.getLong("id");

                        vProcessId.add(""+lId);
                    }
                    log.info("End Querry");
                }
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            } finally
            {
                if (st != null) {try {st.close();} catch(SQLException sqle) {log.error(sqle.getMessage(), sqle);}}
                DBUtils.closeConnection(con);
            }

            HashMap<String, String[]> hmVariable = new HashMap<>();

            // Split non-array values with several ';' separated entries into rows and truncate values to the column length
            Object[] aTempObj = processContextMap.keySet().toArray();

            int iMaxArraySize = 1;
            for (int z = 0; z < aTempObj.length; z++)
            {
                String sVariableName = (String) aTempObj[z];

                DataField dataField = wp.getDataField(sVariableName);
                if (dataField == null)
                {
                    continue;
                }

                Object objValue = processContextMap.get(sVariableName);

                if (objValue instanceof String)
                {
                    String sTempVal = (String) objValue;
                    int maxLen = ColumnLengthUtils.getValueMaxLengthForTable(sIndecesTable, sVariableName, sTempVal, 4000, 32766);

                    String[] asTempVal = sTempVal.split(";", -1);

                    if (!dataField.getIsArray() && asTempVal.length > 1)
                    {
                        for (int i = 0; i < asTempVal.length; i++)
                        {
                            asTempVal[i] = truncateIfNeeded(asTempVal[i], maxLen);
                        }
                        hmVariable.put(sVariableName, asTempVal);

                        if (iMaxArraySize < asTempVal.length)
                        {
                            iMaxArraySize = asTempVal.length;
                        }
                    }
                    else
                    {
                        processContextMap.put(sVariableName , truncateIfNeeded(sTempVal, maxLen));    
                    }
                }
            }
            

            for (int i = 0; i < iMaxArraySize; i++)
            {
                List<Object> queryParameters = new ArrayList<>();

                if (i >= vProcessId.size())
                {
                    sQuerry = "INSERT INTO " + sIndecesTable + " ( processId ,";

                    // Extra inserted rows are widened with the activity context here, not the
                    // process context used by the other overload. The given values still take
                    // precedence.
                    if(i != 0)
                    {
                        HashMap<String, Object> hmAllProcessContextMap =
                            (HashMap<String, Object>) SharkFunctions.GetActivityContext(ti, currentActivity);

                        hmAllProcessContextMap.putAll(processContextMap);
        
                        processContextMap.putAll(hmAllProcessContextMap);
                    }

                    Object[] aObj = processContextMap.keySet().toArray();

                    boolean bCanAdd = false;

                    for (int y = 0; y < aObj.length; y++)
                    {
                        String sVariableName = (String) aObj[y];

                        DataField dataField = wp.getDataField(sVariableName);

                        if (dataField == null)
                        {
                            continue;
                        }

                        if (bCanAdd)
                        {
                            sQuerry += ", ";
                        }
                        sQuerry += sVariableName + " ";
                        bCanAdd = true;
                    }
                    sQuerry += ") VALUES (?,";

                    queryParameters.add(sProcKey);
                    bCanAdd = false;

                    for (int y = 0; y < aObj.length; y++)
                    {
                        String sVariableName = (String) aObj[y];

                        DataField dataField = wp.getDataField(sVariableName);

                        if (dataField == null)
                        {
                            continue;
                        }

                        Object objValue = null;

                        if (hmVariable.containsKey(sVariableName))
                        {
                            String[] sVal = hmVariable.get(sVariableName);
                            if (sVal.length > i)
                            {
                                objValue = sVal[i];
                            } else
                            {
                                objValue = sVal[sVal.length - 1];
                            }
                        } else
                        {
                            objValue = processContextMap.get(aObj[y]);
                        }

                        if (bCanAdd)
                            sQuerry += ",";
                        sQuerry += "?";
                        queryParameters.add(objValue);
                        bCanAdd = true;

                        bCanMakeQuerry = true;
                    }
                    sQuerry += ")";
                } else
                {
                    sQuerry = "UPDATE " + sIndecesTable + " SET ";
                    Object[] aObj = processContextMap.keySet().toArray();

                    boolean bCanAdd = false;

                    for (int y = 0; y < aObj.length; y++)
                    {
                        String sVariableName = (String) aObj[y];

                        DataField dataField = wp.getDataField(sVariableName);

                        if (dataField == null)
                        {
                            continue;
                        }

                        Object objValue = null;

                        if (hmVariable.containsKey(sVariableName))
                        {
                            String[] sVal = hmVariable.get(sVariableName);
                            if (sVal.length > i)
                            {
                                objValue = sVal[i];
                            }
                            else
                            {
                                objValue = sVal[sVal.length - 1];
                            }
                        }
                        else
                        {
                            objValue = processContextMap.get(aObj[y]);
                        }

                        if (bCanAdd)
                            sQuerry += ",";
                        sQuerry += sVariableName + "=?";
                        queryParameters.add(objValue);
                        bCanAdd = true;

                        bCanMakeQuerry = true;
                    }
                    sQuerry += " WHERE processId=? AND id=?";
                    queryParameters.add(sProcKey);
                    queryParameters.add(Long.valueOf(vProcessId.get(i)));
                }

                // bCanMakeQuerry stays true once any earlier row produced a column. A row is
                // skipped with a warning only while no defined variable has been seen.
                if (bCanMakeQuerry)
                {
                    PositionalParametersQuery positionalParametersQuery = new PositionalParametersQuery(sQuerry, queryParameters.toArray());
                    positionalParametersQuery.executeUpdate();
                    bRet = true;
                } else
                {
                    log.warn("Cant make empty querry: " + sQuerry);
                }
            }

            // Each existing id beyond the needed rows is deleted with its own statement and
            // connection. This happens only when some row produced a column, so a map with no
            // defined variables never deletes rows.
            for (int j = iMaxArraySize; j < vProcessId.size(); j++)
            {

                sQuerry = "DELETE FROM " + sIndecesTable;
                sQuerry += " WHERE processId = '"+sProcKey+"' AND id = " + vProcessId.get(j);

                Connection con2 = null;
                Statement st2 = null;
                try
                {
                    if( bCanMakeQuerry )
                    {
                        con2 = DBUtils.connectToDB();
                        if (!con2.isClosed())
                        {
                            st2 = con2.createStatement();

                            log.info("Start querry");

                            {
                                log.debug("Querry: " + sQuerry);
                                st2.execute(sQuerry);
                                bRet = true;
                            }

                            log.info("End Querry");
                        }
                    }
                    else
                    {
                        log.warn("Cant make empty querry: " + sQuerry);
                    }
                }
                catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                } finally
                {
                    if (st2 != null) {try {st2.close();} catch(SQLException sqle)
                    {
                        log.error(sqle.getMessage(), sqle);
                    }
                    }
                    DBUtils.closeConnection(con2);
                }
            }
        }
        return true;
    }

    /**
     * Runs a query and times it. Slow runs are logged with a graded level: over 3 s gives 1, over
     * 5 s gives 2, over 10 s gives 3, over 30 s gives 4 and over 60 s gives 5, so 12000 ms logs
     * level 3. Any failure is logged and null is returned, so callers must expect a null
     * ResultSet.
     */
    private static ResultSet ExecuteQuery(String sQuery, Statement st)
    {

        ResultSet rs = null;
        
        try
        {    
            Date dt = new Date();
      
            log.debug("Query:"+sQuery);
            rs = st.executeQuery(sQuery);
            Date dt2 = new Date();
            long lTime = dt2.getTime()-dt.getTime();
            log.info("Execute in:"+lTime);
            if(lTime>3000)
            {
                if(lTime>60000)
                {
                    log.info("WARNNING 5");
                }
                else
                if(lTime>30000)
                {
                    log.info("WARNNING 4");
                }
                else
                if(lTime>10000)
                {
                    log.info("WARNNING 3");
                }
                else
                if(lTime>5000)
                {
                    log.info("WARNNING 2");
                }
                else
                if(lTime>3000)
                {
                    log.info("WARNNING 1");
                }
            }
        }
        catch(Exception e)
        {

            log.error("Error in ExecuteQuery:"+e.getMessage(),e);

        }
        return rs;
    }

    /**
     * Records the current time in milliseconds as the activation time of an activity. With
     * bUpdateExist, the first existing record is updated; otherwise, or when none exists, a new
     * record is saved. The method returns true after commit, and false after a logged and
     * rolled-back failure.
     */
    public static boolean SaveAcceptedTime(String sActivityId, boolean bUpdateExist)
    {
        log.trace("********************** SaveAcceptedTime( String sActivityId, boolean bUpdateExist ) ********************");
        Session session = null;
        Transaction tx = null;
        try
        {
            boolean check = false;
            ActivatedTimeTable activityTime = null;
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();

            if (bUpdateExist)
            {
                String sQuerry = "select z from ActivatedTimeTable as z where activityId = (:activityId)";
                log.info("sQuerry: " + sQuerry);

                List<ActivatedTimeTable> records = session.createQuery(sQuerry).setParameter("activityId", sActivityId).list();

                if (records.size() > 0)
                    activityTime = records.get(0);
            }

            if (activityTime == null)
            {
                activityTime = new ActivatedTimeTable();
                activityTime.setActivityId(sActivityId);
                check = true;
            }

            java.util.Date dt = new java.util.Date();
            activityTime.setActivatedtime(new Long(dt.getTime()));

            if (check)
                session.save(activityTime);
            else
                session.update(activityTime);

            session.flush();
            tx.commit();

            return true;
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            try {tx.rollback();} catch (HibernateException he)
            {
                log.error(he.getMessage(), he);
            }
        }

        return false;
    }

    /**
     * Inserts one new index row for a file into pm_idx000 plus the class id, and returns the
     * database-generated id. The fileid and expiretion_date columns come first, followed by an
     * idx000 column for each key other than "fileID". Numbers and dates are inlined as literals,
     * and text values are bound as parameters. The method uses its own JDBC connection with an
     * explicit commit, and it rolls back and rethrows on any failure.
     */
    public static long SaveIndeciesToDB(SharkTransaction sharkTransaction, HashMap<String, Object> hmIndecies,
        DocClassTable docClassTable, long fileId) throws Exception
    {
        log.info("Starting SaveIndeciesToDB.......");

        String expireTime;

        // A missing expiration date throws inside the try, and the column is then written as SQL
        // null. Otherwise the date is inlined using Timestamp's "yyyy-mm-dd hh:mm:ss.fffffffff"
        // form.
        try
        {
            Date expirationDate = docClassTable.getExpirationTime();

            Timestamp timestamp = new java.sql.Timestamp(expirationDate.getTime());

            expireTime = "'" + timestamp.toString() + "'";
        }
        catch (Exception e)
        {
            expireTime = "null";
        }

        String sIndecesTable = "pm_idx000" + docClassTable.getId();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String sQuerry = "INSERT INTO " + sIndecesTable + " ( fileid , expiretion_date ";

        Object[] aObj = hmIndecies.keySet().toArray();
        for (int y = 0; y < aObj.length; y++)
        {
            String sVariableName = (String) aObj[y];

            // "fileID" is skipped in both the column pass and the value pass, so it never becomes
            // an index column.
            if (sVariableName.compareTo("fileID") != 0)
            {
                sQuerry += ", ";
                sQuerry += "idx000" + sVariableName + " ";
                log.info("sVariableName:" + sVariableName);
            }
        }
        List<String> stringParameters = new ArrayList<>();

        sQuerry += ") VALUES (" + fileId + "," + expireTime;

        for (int y = 0; y < aObj.length; y++)
        {
            String sVariableName = (String) aObj[y];

            if (sVariableName.compareTo("fileID") != 0)
            {
                sQuerry += ", ";

                Object objValue = hmIndecies.get(aObj[y]);
                String sVariableValue = "";

                // A Double is inlined through its toString form, so 12.5 is written as 12.5.
                if (objValue instanceof Double)
                {
                    sVariableValue = "" + (Double) objValue;
                    log.info("double:" + sVariableName + "val:" + sVariableValue);
                    if (sVariableValue.compareToIgnoreCase("") == 0)
                    {
                        sQuerry += " 0 ";
                    } else
                    {
						sQuerry += " " + sVariableValue + "  ";
                    }
                } else
                {
                    // A Float has backslashes and spaces stripped and a comma turned into a dot
                    // before it is inlined.
                    if (objValue instanceof Float)
                    {
                        sVariableValue = "" + (Float) objValue;

                        sVariableValue = sVariableValue.replaceAll("[\\\\]", "");
                        sVariableValue = sVariableValue.replaceAll("[,]", ".");
                        sVariableValue = sVariableValue.replaceAll("[ ]", "");
                        log.info("float:" + sVariableName + "val:" + sVariableValue);
                        if (sVariableValue.compareToIgnoreCase("") == 0)
                        {
                            sQuerry += " 0 ";
                        } else
                        {
                            sQuerry += " " + sVariableValue + " ";
                        }
                    } else
                    {
                        if (objValue instanceof Long)
                        {
                            sVariableValue = ((Long) objValue).toString();
                            log.info("long:" + sVariableName + "val:" + sVariableValue);
                            if (sVariableValue.compareToIgnoreCase("") == 0)
                            {
                                sQuerry += " 0 ";
                            } else
                            {
                                sQuerry += " " + sVariableValue + " ";
                            }
                        } else
                        {
                            if (objValue instanceof Boolean)
                            {
                                log.info("bool");
                            } else
                            {
                                // A Date at epoch 0 is written as null. Any other Date is written
                                // as a quoted "yyyy-MM-dd HH:mm:ss" string.
                                if (objValue instanceof java.util.Date)
                                {
                                    log.info("Date1");
                                    java.util.Date dt = (java.util.Date) objValue;
                                    log.info(dt.toLocaleString());
                                    sVariableValue = sdf.format(new java.util.Date(dt.getTime()));

                                    if (dt.getTime() == 0)
                                    {
                                        sQuerry += " null ";
                                    } else
                                    {
                                        sQuerry += "'" + sVariableValue + "' ";
                                    }
                                } else
                                {
                                    // Text values are typed by the index definition, looked up
                                    // with the key as a numeric id. Numeric-like types are
                                    // stripped of backslashes and spaces, get a dot for the comma,
                                    // and are rendered by toSqlLiteral, so "1 234,50" is written
                                    // as 1234.50. Empty text is written as 0.
                                    sVariableValue = (String) objValue;
                                    log.info("string:" + sVariableName + "val:" + sVariableValue);
                                    IndexTable idx = getIndex(sVariableName);

                                    if (idx != null && idx.getIndexType().compareToIgnoreCase("string") != 0 &&
                                        idx.getIndexType().compareToIgnoreCase("list") != 0 &&
                                        idx.getIndexType().compareToIgnoreCase("date") != 0)
                                    {
                                        sVariableValue = sVariableValue.replaceAll("[\\\\]", "");
                                        sVariableValue = sVariableValue.replaceAll("[,]", ".");
                                        sVariableValue = sVariableValue.replaceAll("[ ]", "");
                                        log.info("string:" + sVariableName + "type:" + idx.getIndexType());
                                        if (sVariableValue != null && sVariableValue.compareToIgnoreCase("") != 0)
                                        {
                                            sQuerry += " " + toSqlLiteral(sVariableValue) + " ";
                                        } else
                                        {
                                            sQuerry += " 0 ";
                                        }
                                    } else
                                    {
                                        // For a date index, separators become '/', and a
                                        // day/month/year value with a four-digit last part is
                                        // reordered. "05.03.2024" becomes "2024/03/05". A value
                                        // without exactly three parts is written as null.
                                        if (idx != null && idx.getIndexType().compareToIgnoreCase("date") == 0)
                                        {
                                            if (sVariableValue == null)
                                                sVariableValue = "";
                                            sVariableValue = sVariableValue.replaceAll("[\\\\]", "/");
                                            sVariableValue = sVariableValue.replaceAll("[-]", "/");
                                            sVariableValue = sVariableValue.replaceAll("[.]", "/");
                                            String[] sTempDate = sVariableValue.split("[/]");
                                            if (sTempDate.length == 3)
                                            {
                                                if (sTempDate[2].length() == 4)
                                                {
                                                    sVariableValue = sTempDate[2] + "/" + sTempDate[1] + "/" + sTempDate[0];
                                                }
                                            } else
                                            {
                                                sVariableValue = "";
                                            }

                                            log.info("date string:" + sVariableName + "type:" + idx.getIndexType());

                                            if (sVariableValue != null &&
                                                sVariableValue.compareToIgnoreCase("") != 0)
                                            {
                                                SimpleDateFormat sdfValidation;
                                                Date testDate;
                                                sdfValidation = new SimpleDateFormat("yyyy/MM/dd");
                                                testDate = null;
                                                // The lenient parse normalizes the value. When it
                                                // reformats differently, as "2024/3/5" does, the
                                                // normalized "2024/03/05" is stored with a warning.
                                                // An exact match is stored as "yyyy-MM-dd HH:mm:ss",
                                                // so "2024/03/05" becomes "2024-03-05 00:00:00".
                                                // Text that cannot be parsed is written as null.
                                                try
                                                {
                                                    testDate = sdfValidation.parse(sVariableValue);
                                                } catch (ParseException e)
                                                {
                                                    log.error("Podana data ma błędny format:" + e.getMessage(), e);
                                                    sVariableValue = "";
                                                }

                                                if (testDate != null)
                                                {
                                                    if (!sdfValidation.format(testDate).equals(sVariableValue))
                                                    {
                                                        String sNewDate = sdfValidation.format(testDate);
                                                        log.warn("Podana data może być nieprawidłowa: " + sVariableValue + " Nowa data: " + sNewDate);
                                                        sVariableValue = sNewDate;
                                                    } else
                                                    {
                                                        sVariableValue = sdf.format(new java.util.Date(testDate.getTime()));
                                                    }
                                                }

                                                sQuerry += testDate != null ? "'" + sVariableValue + "' " : " null ";
                                            } else
                                            {
                                                sQuerry += " null ";
                                            }
                                        } else
                                        {
                                            // String and list indices, and keys with no index
                                            // definition, are bound as parameters. Their values
                                            // are collected in placeholder order for setString.
                                            sQuerry += " ? ";
                                            stringParameters.add(sVariableValue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        sQuerry += ")";

        log.debug("sQuerry: " + sQuerry);

        Connection connection = null;
        PreparedStatement statement = null;

        try
        {
            // Auto-commit is turned off so that the insert and the key read can be committed or
            // rolled back together. The finally block turns it back on before the connection is
            // closed.
            connection = DBUtils.connectToDB();
            connection.setAutoCommit(false);

            String[] generatedColumns = {"id"};

            // Naming the id column asks the driver to return that column's generated value. A
            // missing generated key is raised as SQLException, which rolls back the insert.
            statement = connection.prepareStatement(sQuerry, generatedColumns);

            for (int i = 0; i < stringParameters.size(); i++)
            {
                statement.setString(i + 1, stringParameters.get(i));
            }
            statement.executeUpdate();

            ResultSet generatedKeysResultSet = statement.getGeneratedKeys();

            if (!generatedKeysResultSet.next())
            {
                throw new SQLException();
            }

            Object object = generatedKeysResultSet.getObject(1);

            long documentId = generatedKeysResultSet.getLong(1);
            log.info("sDocId: " + documentId);

            connection.commit();

            return documentId;
        } catch (Exception e)
        {
            log.error(e.getMessage(), e);
            try
            {
                connection.rollback();
            }
            catch (SQLException sqle)
            {
                log.error(sqle.getMessage(), sqle);
            }

            throw e;
        } finally
        {
            try
            {
                statement.close();
            } catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
            try
            {
                connection.setAutoCommit(true);
            }
            catch (SQLException sqle)
            {
                log.error(sqle.getMessage(), sqle);
            }

            DBUtils.closeConnection(connection);
        }
    }


    /**
     * Method saving indexes in database.
     *
     * @param sharkTransaction
     * @param hmIndecies
     * @param docClassTable
     * @param fileId
     *
     * @return Identifier of document in which indexes will be inserted
     *
     * @throws Exception
     */
    public static long SaveIndeciesToDB(SharkTransaction sharkTransaction, HashMap<String, Object> hmIndecies,
        DocumentClass docClassTable, long fileId) throws Exception
    {
        // This overload takes a DocumentClass and follows the same column and value rules as the
        // DocClassTable one. The expiration comes from getExpirationDate. A date index value that
        // already matches its parse is stored as "yyyy/MM/dd" text rather than as a full
        // timestamp.
        log.info("Starting SaveIndeciesToDB.......");

        String expireTime;

        // A missing expiration date ends in the catch and is written as SQL null.
        try
        {
            java.util.Date expirationDate = docClassTable.getExpirationDate();

            Timestamp timestamp = new java.sql.Timestamp(expirationDate.getTime());

            expireTime = "'" + timestamp.toString() + "'";
        }
        catch (Exception e)
        {
            expireTime = "null";
        }

        String sIndecesTable = "pm_idx000" + docClassTable.getId();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String sQuerry = "INSERT INTO " + sIndecesTable + " ( fileid , expiretion_date ";

        // Keys are read once into an array. Both passes below walk that same array, so the column
        // order and the value order agree.
        Object[] aObj = hmIndecies.keySet().toArray();
        for (int y = 0; y < aObj.length; y++)
        {
            String sVariableName = (String) aObj[y];

            if (sVariableName.compareTo("fileID") != 0)
            {
                sQuerry += ", ";
                sQuerry += "idx000" + sVariableName + " ";
                log.info("sVariableName:" + sVariableName);
            }
        }
        List<String> stringParameters = new ArrayList<>();


        sQuerry += ") VALUES (" + fileId + "," + expireTime;

        for (int y = 0; y < aObj.length; y++)
        {
            String sVariableName = (String) aObj[y];

            if (sVariableName.compareTo("fileID") != 0)
            {
                sQuerry += ", ";

                Object objValue = hmIndecies.get(aObj[y]);
                String sVariableValue = "";

                // Double, Float and Long values are inlined as number literals, after the same
                // cleanup as in the other overload.
                if (objValue instanceof Double)
                {
                    sVariableValue = "" + (Double) objValue;
                    log.info("double:" + sVariableName + "val:" + sVariableValue);
                    if (sVariableValue.compareToIgnoreCase("") == 0)
                    {
                        sQuerry += " 0 ";
                    } else
                    {
                        sQuerry += " " + sVariableValue + "  ";
                    }
                } else
                {
                    if (objValue instanceof Float)
                    {
                        sVariableValue = "" + (Float) objValue;

                        sVariableValue = sVariableValue.replaceAll("[\\\\]", "");
                        sVariableValue = sVariableValue.replaceAll("[,]", ".");
                        sVariableValue = sVariableValue.replaceAll("[ ]", "");
                        log.info("float:" + sVariableName + "val:" + sVariableValue);
                        if (sVariableValue.compareToIgnoreCase("") == 0)
                        {
                            sQuerry += " 0 ";
                        } else
                        {
                            sQuerry += " " + sVariableValue + " ";
                        }
                    } else
                    {
                        if (objValue instanceof Long)
                        {
                            sVariableValue = ((Long) objValue).toString();
                            log.info("long:" + sVariableName + "val:" + sVariableValue);
                            if (sVariableValue.compareToIgnoreCase("") == 0)
                            {
                                sQuerry += " 0 ";
                            } else
                            {
                                sQuerry += " " + sVariableValue + " ";
                            }
                        } else
                        {
                            if (objValue instanceof Boolean)
                            {
                                log.info("bool");
                            } else
                            {
                                // Epoch 0 counts as "no date" and is written as null.
                                if (objValue instanceof java.util.Date)
                                {
                                    log.info("Date1");
                                    java.util.Date dt = (java.util.Date) objValue;
                                    log.info(dt.toLocaleString());
                                    sVariableValue = sdf.format(new java.util.Date(dt.getTime()));

                                    if (dt.getTime() == 0)
                                    {
                                        sQuerry += " null ";
                                    } else
                                    {
                                        sQuerry += "'" + sVariableValue + "' ";
                                    }
                                } else
                                {
                                    // String values take their type from the index definition.
                                    // Numbers become literals, dates are normalized, and text is
                                    // bound as a parameter.
                                    sVariableValue = (String) objValue;
                                    log.info("string:" + sVariableName + "val:" + sVariableValue);
                                    IndexTable idx = getIndex(sVariableName);

                                    if (idx != null && idx.getIndexType().compareToIgnoreCase("string") != 0 &&
                                        idx.getIndexType().compareToIgnoreCase("list") != 0 &&
                                        idx.getIndexType().compareToIgnoreCase("date") != 0)
                                    {
                                        sVariableValue = sVariableValue.replaceAll("[\\\\]", "");
                                        sVariableValue = sVariableValue.replaceAll("[,]", ".");
                                        sVariableValue = sVariableValue.replaceAll("[ ]", "");
                                        log.info("string:" + sVariableName + "type:" + idx.getIndexType());
                                        if (sVariableValue != null && sVariableValue.compareToIgnoreCase("") != 0)
                                        {
                                            sQuerry += " " + toSqlLiteral(sVariableValue) + " ";
                                        } else
                                        {
                                            sQuerry += " 0 ";
                                        }
                                    } else
                                    {
                                        // Date text is normalized to '/' separators and reordered
                                        // from day-first to year-first before validation, so
                                        // "05-03-2024" becomes "2024/03/05".
                                        if (idx != null && idx.getIndexType().compareToIgnoreCase("date") == 0)
                                        {
                                            if (sVariableValue == null)
                                                sVariableValue = "";
                                            sVariableValue = sVariableValue.replaceAll("[\\\\]", "/");
                                            sVariableValue = sVariableValue.replaceAll("[-]", "/");
                                            sVariableValue = sVariableValue.replaceAll("[.]", "/");
                                            String[] sTempDate = sVariableValue.split("[/]");
                                            if (sTempDate.length == 3)
                                            {
                                                if (sTempDate[2].length() == 4)
                                                {
                                                    sVariableValue = sTempDate[2] + "/" + sTempDate[1] + "/" + sTempDate[0];
                                                }
                                            } else
                                            {
                                                sVariableValue = "";
                                            }

                                            log.info("date string:" + sVariableName + "type:" + idx.getIndexType());

                                            if (sVariableValue != null &&
                                                sVariableValue.compareToIgnoreCase("") != 0)
                                            {
                                                SimpleDateFormat sdfValidation;
                                                Date testDate;
                                                sdfValidation = new SimpleDateFormat("yyyy/MM/dd");
                                                testDate = null;
                                                try
                                                {
                                                    testDate = sdfValidation.parse(sVariableValue);
                                                } catch (ParseException e)
                                                {
                                                    log.error("Podana data ma błędny format:" + e.getMessage(), e);
                                                    sVariableValue = "";
                                                }

                                                if (testDate != null)
                                                {
                                                    if (!sdfValidation.format(testDate).equals(sVariableValue))
                                                    {
                                                        String sNewDate = sdfValidation.format(testDate);
                                                        log.warn("Podana data może być nieprawidłowa: " + sVariableValue + " Nowa data: " + sNewDate);
                                                        sVariableValue = sNewDate;
                                                    } else
                                                    {
                                                        // A date that parses back to the same text is kept
                                                        // as "yyyy/MM/dd". This is where this overload
                                                        // differs from the DocClassTable one.
                                                        sVariableValue = sdfValidation.format(testDate);
                                                    }
                                                }

                                                sQuerry += testDate != null ? "'" + sVariableValue + "' " : " null ";
                                            } else
                                            {
                                                sQuerry += " null ";
                                            }
                                        } else
                                        {
                                            sQuerry += " ? ";
                                            stringParameters.add(sVariableValue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        sQuerry += ")";

        log.debug("sQuerry: " + sQuerry);

        Connection connection = null;
        PreparedStatement statement = null;

        try
        {
            // The connection handling, generated-key read, rollback and rethrow work exactly as in
            // the DocClassTable overload.
            connection = DBUtils.connectToDB();
            connection.setAutoCommit(false);

            String[] generatedColumns = {"id"};

            statement = connection.prepareStatement(sQuerry, generatedColumns);

            for (int i = 0; i < stringParameters.size(); i++)
            {
                statement.setString(i + 1, stringParameters.get(i));
            }
            statement.executeUpdate();

            ResultSet generatedKeysResultSet = statement.getGeneratedKeys();

            if (!generatedKeysResultSet.next())
            {
                throw new SQLException();
            }

            Object object = generatedKeysResultSet.getObject(1);

            long documentId = generatedKeysResultSet.getLong(1);
            log.info("sDocId: " + documentId);

            connection.commit();

            return documentId;
        } catch (Exception e)
        {
            log.error(e.getMessage(), e);
            try
            {
                connection.rollback();
            }
            catch (SQLException sqle)
            {
                log.error(sqle.getMessage(), sqle);
            }

            throw e;
        } finally
        {
            try
            {
                statement.close();
            } catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
            try
            {
                connection.setAutoCommit(true);
            }
            catch (SQLException sqle)
            {
                log.error(sqle.getMessage(), sqle);
            }

            DBUtils.closeConnection(connection);
        }
    }

    public static void putContextValue(Map<String, Object> map, String variableId, String variableValue)
    {
        putContextValue(map, variableId, variableValue, null);
    }

    /**
     * Converts form text to the type of the value already stored under the key, then stores it.
     * Double and Float accept a comma and spaces, so "1 234,5" becomes 1234.5. Long and Integer
     * drop spaces, so "1 000" becomes 1000. Numeric text that fails to parse, or null text, stores
     * 0. An absent key with no date-time field stores the text as it is.
     */
    public static void putContextValue(Map<String, Object> map, String variableId, String variableValue,
                                       DataField dataField)
    {
        Object oObj = map.get(variableId);

            if (oObj instanceof java.lang.Double)
            {
                try{
                    String sVariableValue = variableValue.replaceAll("[\\\\]","");
                    sVariableValue = sVariableValue.replaceAll("[,]",".");
                    sVariableValue = sVariableValue.replaceAll("[ ]","");
                    Double d = new Double(sVariableValue);
                    oObj = d;
                }catch(Exception e)
                {
                    Double d = new Double("0");
                    oObj = d;
                }
            }
            else if (oObj instanceof java.lang.Float)
            {
                try{
                    String sVariableValue = variableValue.replaceAll("[\\\\]","");
                    sVariableValue = sVariableValue.replaceAll("[,]",".");
                    sVariableValue = sVariableValue.replaceAll("[ ]","");
                    Float f = new Float(sVariableValue);
                    oObj = f;
                }catch(Exception e)
                {
                    Float f = new Float(0.0);
                    oObj = f;
                }
            }
            else if (oObj instanceof java.lang.Long)
            {
                try{
                    variableValue = variableValue.replaceAll("[ ]", "");
                    Long l = new Long(variableValue);
                    oObj = l;
                }catch(Exception e)
                {
                    Long l = new Long(0);
                    oObj = l;
                }
            }
            else if (oObj instanceof java.lang.Integer)
            {
                try{
                    variableValue = variableValue.replaceAll("[ ]","");
                    Integer i = new Integer(variableValue);
                    oObj = i;
                }catch(Exception e)
                {
                    Integer i = new Integer(0);
                    oObj = i;
                }
            }
            else if (oObj instanceof java.lang.Boolean)
            {
                // "tak", "yes", "on" and "true", in any case, become true, and anything else,
                // including null, becomes false.
                if (variableValue == null)
                    variableValue = "NIE";

                if (variableValue.equalsIgnoreCase("tak") ||
                    variableValue.equalsIgnoreCase("yes") ||
                    variableValue.equalsIgnoreCase("on") ||
                    variableValue.equalsIgnoreCase("true"))
                    oObj = Boolean.valueOf("true");
                else
                    oObj = Boolean.valueOf("false");
            }
            else if(oObj instanceof java.util.Date || ParseUtils.isDateTimeField(dataField))
            {
                // Blank text clears a date to null. A leading "d.m.yyyy" or "d-m-yyyy" is
                // reordered to "yyyy/m/d", remaining separators become '/', and the text is read
                // with Date.parse. For example, "05-03-2024" becomes "2024/03/05" before parsing.
                // Anything Date.parse rejects stores null.
                try
                {
                    if(StringUtils.isBlank(variableValue))
                    {
                        oObj = null;
                    }
                    else
                    {
                        variableValue = variableValue.replaceAll("^(\\d{1,2})[.-](\\d{1,2})[.-](\\d{4})", "$3/$2/$1");
                        variableValue = variableValue.replaceAll("[\\\\]", "/");
                        variableValue = variableValue.replaceAll("[-]", "/");
                        variableValue = variableValue.replaceAll("[.]", "/");
                        oObj = new java.util.Date(java.util.Date.parse(variableValue));
                    }
                }
                catch(Exception ex)
                {
                    oObj = null;
                }
            }
            else
            {
                oObj = variableValue;
            }
            // A map that rejects the put, for example one that cannot be modified, only causes a
            // logged error.
            try
            {
                map.put(variableId, oObj);
            } catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
    }

    /**
     * Retrieves all user views from the table.
     *
     *
     * @return list containing the userViews taken from the table
     */
    public static ArrayList<UserSearchViewTable> getAllUserSearchViews()
    {
        // Returns every stored view except those whose source is "SQLQuery", inside a
        // wrapper-managed transaction.
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
        
            log.trace("******************** GetAllUserSearchViews() ********************");
            Criteria criteria = session.createCriteria(UserSearchViewTable.class);
            criteria.add(Restrictions.ne("source", "SQLQuery"));
            return (ArrayList<UserSearchViewTable>)criteria.list();
        });
    }

    /**
     * Returns all user views for a specific user
     * with a given access (can be either all/public/private)
     *
     * @param username the username
     * @param type type of access that can be either all/public/private
     *
     * @return List of userviews for a given user with a given access
     */
    public static ArrayList<UserSearchViewTable> getAllUserSearchViewsForUserWithType(String username, String type)
    {
        // For "public", gathers the views shared to the user directly and through each group,
        // deduplicated by view id. For "private" and "all", it returns the user's own views
        // ordered by name. Any other type leaves the query text empty. Any exception, including a
        // null type, is logged and returns null.
        log.trace("*************************GetAllUserSearchViewsForUserWithType********************");

        try
        {
            java.util.Date dt = new java.util.Date();  
            ArrayList<UserSearchViewTable> userSearchViews = TransactionWrapper.get().doInHibernateTransaction(session -> {

                Vector<Long> vViewsId = new Vector<>();

                // The group names are fetched on the JDBC connection of the wrapper's session
                // while the transaction is still open.
                Vector vGroups = TransactionWrapper.get().doInHibernateJdbcConnection(con -> {
                    return Authorization.GetGroups(con, username);
                });

                String sQuerry = "";
                int k;
                ArrayList alResult = new ArrayList();

                if (type.compareToIgnoreCase("public") == 0)
                {
                    sQuerry = "select x from UserSearchViewProtectionTable as x where (shareUserId = (:username))";
                    List records = session.createQuery(sQuerry).setParameter("username", username).list();

                    for(Iterator iter = records.iterator(); iter.hasNext();)
                    {
                        UserSearchViewProtectionTable userSearchViewProtectionTable =
                            (UserSearchViewProtectionTable) iter.next();

                        UserSearchViewTable usv = getUserSearchView(session,
                            userSearchViewProtectionTable.getViewId().toString());

                        if (usv != null)
                        {
                            vViewsId.add(usv.getId());
                            alResult.add(usv);
                        }
                    }

                    for (k = 0; k < vGroups.size(); k++)
                    {
                        String sGroup = (String) vGroups.get(k);

                        org.hibernate.query.Query query =
                            session.createQuery("select x from UserSearchViewProtectionTable as x " +
                                "where (shareUserId = (:group) and (isGroup = 'true'))");
                        query.setParameter("group", sGroup);
                        sQuerry = query.getQueryString();     //debug purpose
                        records = query.list();

                        for(Iterator iter1 = records.iterator(); iter1.hasNext();)
                        {
                            UserSearchViewProtectionTable userSearchViewProtectionTable =
                                (UserSearchViewProtectionTable) iter1.next();

                            UserSearchViewTable userSearchView = getUserSearchView(session,
                                userSearchViewProtectionTable.getViewId().toString());

                            // The id list prevents a view that is shared both directly and through
                            // a group, or through two groups, from appearing twice.
                            if (userSearchView != null && !vViewsId.contains(userSearchView.getId()))
                            {
                                alResult.add(userSearchView);
                                vViewsId.add(userSearchView.getId());
                            }
                        }
                        
                        // The case-insensitive sort by name runs inside the group loop. With no
                        // groups, the directly shared views keep query order.
                        Collections.sort(alResult, new Comparator<UserSearchViewTable>()
                        {
                            @Override
                            public int compare(UserSearchViewTable s1, UserSearchViewTable s2)
                            {
                                if ((s1 != null) && (s2 != null))
                                {
                                    String viewName1 = s1.getViewName();
                                    String viewName2 = s2.getViewName();

                                    return viewName1.compareToIgnoreCase(viewName2);
                                } else if (s1 != null)
                                {
                                    return 1;
                                } else if (s2 != null)
                                {
                                    return -1;
                                }
                                return 0;
                            }
                        });
                    }
                } else
                {
                    if (type.compareToIgnoreCase("private") == 0)
                    {
                        //zwraca wszystkie private views
                        sQuerry = "select z from UserSearchViewTable as z where ( userName = (:username)) ORDER BY viewName";
                    }
                    
                    if (type.compareToIgnoreCase("all") == 0)
                    {
                        //zwraca wszystkie self views

                        sQuerry = "select z from UserSearchViewTable as z where ( userName = (:username)) ORDER BY viewName";

                    }   
                    log.info("sQuerry:" + sQuerry);
                    alResult = (ArrayList) session.createQuery(sQuerry).setParameter("username", username).list();
                }
                return alResult;
            });
            
            java.util.Date dt2 = new java.util.Date();  
            log.info("GetAllUserSearchViewsForUserWithType execute in:"+(dt2.getTime()-dt.getTime()));
    
            return userSearchViews;
        }
        catch(Exception e)
        {
            log.info("wyjatek w GetAllUserSearchViewsForUserWithType");  
            log.error(e.getMessage(), e);  
            return null;
        }
    }

    /**
     * Returns the views the user can edit: views shared to the user or the user's groups
     * with the EDIT permission level and the user's own views.
     *
     * @param username
     *
     * @return user views
     */
    public static List<UserSearchViewTable> getAllEditableUserSearchViewsForUser(String username)
    {
        // Gathers views the user may edit: those shared with permissionLevel EDIT to the user or
        // the user's groups, followed by all of the user's own views. Group names come through a
        // separate JDBC connection that is closed before the Hibernate session is used. Any
        // failure rolls back and returns an empty list.
        log.trace("*************************getAllEditableUserSearchViewsForUser********************");

        java.util.Date dt = new java.util.Date();

        Session session = null;
        Transaction tx = null;
        Vector<Long> vViewsId = new Vector<>();

        try
        {
            Connection con = null;
            Vector vGroups;
            try
            {
                con = DBUtils.connectToDB();
                vGroups = Authorization.GetGroups(con, username);
            } finally
            {
                DBUtils.closeConnection(con);
            }

            List<UserSearchViewTable> alResult = new ArrayList<>();

            session = HibernateUtil.getSession();
            tx = session.beginTransaction();

            String sQuerry = "select x from UserSearchViewProtectionTable as x where (shareUserId = (:username) and permissionLevel = 'EDIT' )";
            List records = session.createQuery(sQuerry).setParameter("username", username).list();

            for(Iterator iter = records.iterator(); iter.hasNext();)
            {
                UserSearchViewProtectionTable userSearchViewProtectionTable =
                    (UserSearchViewProtectionTable) iter.next();

                UserSearchViewTable usv =
                    getUserSearchView(session,
                        userSearchViewProtectionTable.getViewId().toString());

                if (usv != null)
                {
                    vViewsId.add(usv.getId());
                    alResult.add(usv);
                }
            }

            for (int k = 0; k < vGroups.size(); k++)
            {
                String sGroup = (String) vGroups.get(k);

                org.hibernate.query.Query query =
                    session.createQuery("select x from UserSearchViewProtectionTable as x " +
                        "where (shareUserId = (:group) and (isGroup = 'true') and permissionLevel = 'EDIT' )");
                query.setParameter("group", sGroup);
                records = query.list();

                for(Iterator iter1 = records.iterator(); iter1.hasNext();)
                {
                    UserSearchViewProtectionTable userSearchViewProtectionTable =
                        (UserSearchViewProtectionTable) iter1.next();

                    UserSearchViewTable userSearchView = getUserSearchView(session,
                        userSearchViewProtectionTable.getViewId().toString());

                    // Group shares are skipped when their view id was already collected from
                    // direct or earlier group shares.
                    if (userSearchView != null && !vViewsId.contains(userSearchView.getId()))
                    {
                        alResult.add(userSearchView);
                        vViewsId.add(userSearchView.getId());
                    }
                }
            }

            //zwraca wszystkie prywatne
            sQuerry = "select z from UserSearchViewTable as z where ( userName = (:username)) ORDER BY viewName";
            log.info("sQuerry:" + sQuerry);
            // Own views are appended after the shared ones and are ordered by name only among
            // themselves.
            alResult.addAll(session.createQuery(sQuerry).setParameter("username", username).list());

            session.flush();
            tx.commit();

            java.util.Date dt2 = new java.util.Date();
            log.info("GetAllUserSearchViewsForUserWithType execute in:" + (dt2.getTime() - dt.getTime()));

            return alResult;
        }
        catch (Exception e)
        {
            log.info("wyjatek w getAllEditableUserSearchViewsForUser");
            log.error(e.getMessage(), e);
            try {tx.rollback();} catch (HibernateException he)
            {
                log.error(he.getMessage(), he);
            }
            return new ArrayList<>();
        }
    }
    
    /**
     * Wyszukanie widoków procesu dostępnych dla danego użytkownika
     * 
     * @param sUserName
     * @return 
     */
    public static ArrayList<UserSearchViewTable> getAvailableViewsForUser(String sUserName)
    {
        // Collects the views available to a user: those shared directly, those shared through the
        // user's groups, and the user's own views with source "advanceSearch". The union is sorted
        // case-insensitively by name. If the group connection does not close properly, an
        // exception is thrown, and that and any other failure roll back and return null.
        log.trace("*************************GetAllUserSearchViewsForUserSource********************");
        java.util.Date dt = new java.util.Date();
        
        Session session = null;
        Transaction tx = null;
        
        try
        {
            Connection con = null;
            Vector vGroups = null;
            try
            {
                con = DBUtils.connectToDB();
                vGroups = Authorization.GetGroups(con, sUserName);       
            }
            finally
            {
                boolean bConnectionSuccessfullyClosed = DBUtils.closeConnection(con);
                if(!bConnectionSuccessfullyClosed)
                {
                    throw new Exception("Nie udalo sie poprawnie zamknac polaczenia z baza danych.");
                }
            }

            boolean bAdd = true;
            String sQuerry = "";
            int k;
            Vector<Long> vViewsId = new Vector<Long>();
            List<UserSearchViewTable> lTempResult = new Vector<UserSearchViewTable>();
            Set<UserSearchViewTable> resultSet = new HashSet<UserSearchViewTable>();

            session = HibernateUtil.getSession();
            tx =  session.beginTransaction();

            sQuerry = "select x from UserSearchViewProtectionTable as x where (shareUserId = (:username))";
            List<UserSearchViewProtectionTable> records = session.createQuery(sQuerry).setParameter("username", sUserName).list();

            // The shared-view lookups reuse the open session through getUserSearchView, so all of
            // them run in one transaction.
            for (UserSearchViewProtectionTable userSearchViewProtectionTable : records)
            {
                UserSearchViewTable usv = getUserSearchView(session,
                    userSearchViewProtectionTable.getViewId().toString());
                if (usv != null)
                {
                    vViewsId.add(usv.getId());
                    resultSet.add(usv);
                }
            }
            for (k = 0; k < vGroups.size(); k++)
            {
                String sGroup = (String) vGroups.get(k);

                org.hibernate.query.Query query =
                    session.createQuery("select x from UserSearchViewProtectionTable as x " +
                        "where (shareUserId = (:group)" + " and (isGroup = 'true'))");

                query.setParameter("group", sGroup);

                records = query.list();

                for (UserSearchViewProtectionTable userSearchViewProtectionTable2 : records)
                {
                    UserSearchViewTable usv = getUserSearchView(session,
                        userSearchViewProtectionTable2.getViewId().toString());

                    if (usv != null && !vViewsId.contains(usv.getId()))
                    {
                        resultSet.add(usv);
                        vViewsId.add(usv.getId());
                    }
                }
            }

            //zwraca wszystkie prywatne source = 'advanceSearch'
            sQuerry = "select z from UserSearchViewTable as z where ( userName = (:username)" +
                    " and source = 'advanceSearch') ORDER BY viewName";

            log.info("sQuerry:" + sQuerry);

            lTempResult = session.createQuery(sQuerry).setParameter("username", sUserName).list();

            // Dzięki użyciu set'a unikamy duplikatów widoków.
            resultSet.addAll(lTempResult);

            // The sort is applied to a copy of the set, because a HashSet has no order.
            ArrayList<UserSearchViewTable> alResult = new ArrayList<UserSearchViewTable>(resultSet);

            session.flush();
            tx.commit();

            Collections.sort(alResult, new Comparator<UserSearchViewTable>(){
                @Override
                public int compare(UserSearchViewTable s1, UserSearchViewTable s2) 
                {
                    if( s1 != null && s2 != null )
                    {
                        String viewName1 = s1.getViewName();
                        String viewName2 = s2.getViewName();       

                        return viewName1.compareToIgnoreCase(viewName2);
                    }
                    else
                    if( s1 != null )
                        return 1;
                    else
                    if( s2 != null )
                        return -1;
                                        
                    return 0;
                }
            });           
   
            java.util.Date dt2 = new java.util.Date();

            log.info("GetAllUserSearchViewsForUserWithType execute in:"+(dt2.getTime()-dt.getTime()));  

            return alResult;
        }
            catch(Exception e)
            {
            log.error(e.getMessage(), e);
            if (tx != null) {try {tx.rollback();} catch (HibernateException he)
            {
                log.error(he.getMessage(), he);
            }
            }
            return null;
    }
    }
    
    /**
     * Retrieves all private views that are not shared
     *
     * @param username the username
     *
     * @return private views that aren't shared
     */
    public static List<UserSearchViewTable> getPrivateViewsNotShared(String username)
    {
        // Returns the user's own views that have no share record at all, ordered by name. Any
        // failure returns an empty list.
        try
        {
            log.trace("*************************GetPrivateViewsNotShared********************");
            return TransactionWrapper.get().doInHibernateTransaction(session -> {
                String sQuerry =
                    "SELECT x FROM UserSearchViewTable AS x WHERE ( userName = ( :username )" +
                    " AND NOT EXISTS (SELECT z FROM UserSearchViewProtectionTable AS z" +
                    " WHERE ( viewId = x.id ))) ORDER BY viewName";

                org.hibernate.query.Query query = session.createQuery(sQuerry);
                query.setParameter("username", username);
                return query.list();
            });
        }catch(Exception e)
        {
            log.info("Wyjatek w GetPrivateViewsNotShared");
            log.error(e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Rertieves all user views that are shared to user with the EDIT permission level
     *
     * @param username the username
     *
     * @return private views that are shared to user wiht the EDIT permission level
     */
    public static List<UserSearchViewTable> getPrivateViewsSharedToEdit(String username)
    {
        // Views owned by the user that have at least one share at the EDIT level.
        return getPrivateViewsShared(username, UserViewSharePermissionLevel.EDIT);
    }

    /**
     * Rertieves all user views that are shared to user with the PREVIEW permission level
     *
     * @param username the username
     *
     * @return private views that are shared to user wiht the PREVIEW permission level
     */
    public static List<UserSearchViewTable> getPrivateViewsSharedToRead(String username)
    {
        // Views owned by the user that have at least one share at the PREVIEW level.
        return getPrivateViewsShared(username, UserViewSharePermissionLevel.PREVIEW);
    }

    /**
     * Rertieves all user views that are shared to user with a certain permission level
     *
     * @param username the username
     * @param permissionLevel the permission level
     *
     * @return private views that are shared to user wiht a certain permission level
     */
    public static List<UserSearchViewTable> getPrivateViewsShared(String username,
        UserViewSharePermissionLevel permissionLevel)
    {
        // Returns the user's own views that have at least one share record at the given level,
        // ordered by name. The level is bound as the enum value. Any failure returns an empty
        // list.
        try
        {
            log.trace("*************************GetPrivateViewsShared********************");
            return TransactionWrapper.get().doInHibernateTransaction(session -> {
                String sQuerry = "SELECT x FROM UserSearchViewTable AS x WHERE userName = :username" +
                    " AND EXISTS ( SELECT z FROM UserSearchViewProtectionTable AS z WHERE " +
                    " viewId = x.id AND permissionLevel = :permissionLevel" +
                    " ) ORDER BY viewName";

                org.hibernate.query.Query query = session.createQuery(sQuerry);
                query.setParameter("username", username);
                query.setParameter("permissionLevel", permissionLevel);
                return query.list();
            });
        }catch(Exception e)
        {
            log.info("Wyjatek w GetPrivateViewsShared");
            log.error(e.getMessage(), e);
            return new ArrayList<UserSearchViewTable>();
        }
    }

    /**
     * Returns the user search view with the given id.
     *
     * @param id the view id
     * @return the view, or null if it doesn't exist
     */

    public static UserSearchViewTable getUserSearchView(String id)
    {
        // Opens a wrapper-managed transaction around the session-based lookup.
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            return getUserSearchView(session, id);
        });
    }

    /**
     * Returns the first view with the given id, or null if there is none. The id is parsed with
     * new Long, so non-numeric text throws NumberFormatException to the caller.
     */
    public static UserSearchViewTable getUserSearchView(Session hibernateSession, String id)
    {
        log.trace("************************* getUserSearchView( Session hibernateSession, String id ) ********************");

        org.hibernate.query.Query query =
           hibernateSession.createQuery("select z from UserSearchViewTable as z where id = (:id)");
        query.setParameter("id", new Long(id));

        String sQuerry = query.getQueryString();
        List records = query.list();

        log.debug("sQuerry:" + sQuerry);
        UserSearchViewTable userSearchViewTable = null;

        if(records.size() > 0)
        {
            for(Iterator iter = records.iterator(); iter.hasNext();)
            {
                userSearchViewTable = (UserSearchViewTable) iter.next();
                break;
            }
        }
        return userSearchViewTable;
    }

/**
 * Tells whether a share record exists for a view and a user or group. isGroup is compared as the
 * text "true" or "false", which is how the share table stores it. A non-numeric view id throws
 * NumberFormatException.
 */
public static boolean isSearchViewShareExists(final String viewId,
        final String shareUser, final boolean isGroup)
    {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {

        org.hibernate.query.Query query =
            session.createQuery("select z from UserSearchViewProtectionTable as z " +
            "where viewId = (:viewId) and shareUserId = (:shareuser) and isGroup = (:isgroup)");
            query.setParameter("viewId", Long.valueOf(viewId));
            query.setParameter("shareuser", shareUser);
            query.setParameter("isgroup", String.valueOf(isGroup));
            log.debug("sQuerry: " + query.getQueryString());

            List<UserSearchViewProtectionTable> records = query.list();

            if(records.isEmpty())
            {
                return false;
            }
            return true;
        });
    }


    /**
     * Loads an advanced search variable taken by its name and assigned view id.
     *
     * @param sName specifies the name of a variable
     * @param sViewId specifies the view to which it is assigned to
     *
     * @return the advanced search variable, or null if there is none
     */
    public static AdvanceSearchVariableTable getAdvanceSearchVariableByNameAndViewId(String sName, String sViewId)
    {
        // Finds an advanced search variable by name within a view and returns the first match, or
        // null. A blank name or view id throws IllegalArgumentException before any query runs.
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
        
        if(StringUtils.isBlank(sName) || StringUtils.isBlank(sViewId))
        {
            throw new IllegalArgumentException("Brak sName lub sViewId");
        }
        
        AdvanceSearchVariableTable advanceSearchVariableTable = null;

        log.trace("******************** getAdvanceSearchVariableByNameAndViewId( String sName, String sViewId ) ********************");

        String queryText = "select z from AdvanceSearchVariableTable as z where name = (:name) and viewid = (:viewid)";
        org.hibernate.query.Query query = session.createQuery(queryText);
        query.setParameter("name", sName);
        query.setParameter("viewid", sViewId);

        List<AdvanceSearchVariableTable> records = query.list();
        log.info("Ilosc wynikow: " + String.valueOf(records.size()));
        if (records.size() > 0)
        {
            advanceSearchVariableTable = records.get(0);
        }

        return advanceSearchVariableTable;
        });
    }

    /**
     *  Retrieves all advanced search variables assigned to a certain user view.
     *
     * @param sViewId specifies the view to retrieve from
     *
     * @return List of all advanced search variables assigned to a certain view
     */
    public static ArrayList<AdvanceSearchVariableTable> getAllAdvanceSearchVariableInView(String sViewId)
    {
        // Returns all advanced search variables of a view, ordered by id, so they keep their
        // creation order if ids are assigned in increasing order.
        return TransactionWrapper.get().doInHibernateTransaction(session -> {

        String sQuerry = "select z from AdvanceSearchVariableTable as z where viewid = (:viewid) ORDER BY id";

        log.debug("sQuerry:" + sQuerry);
       return (ArrayList<AdvanceSearchVariableTable>) session.createQuery(sQuerry).setParameter("viewid", sViewId).list();
        });
    }

    /**
     * Runs a native count query on the caller's session. The query must return a column named
     * "count", and an empty result counts as 0. A cancellation handler is checked before the run
     * and flagged as running during it. The flag is always cleared in finally. A query timeout
     * becomes SearchCancelledException carrying the search id, and any other failure gives 0.
     */
    public static int getSizeAdvanceProcessSearch(Session session, SearchCancellationHandler cancellationHandler, String countQuery)
    {
        Logger testlog = Logger.getLogger("TestLog");
        log.trace("******************************getSizeAdavanceProcessSearch********************");
        try
        {
            Date startDate = new Date();
    
            log.info("Start querry");
            log.info("Querry: " + countQuery);

            if (cancellationHandler != null) {
                cancellationHandler.throwIfCancelled();
                cancellationHandler.setRunningQuery(true);
            }

            NativeQuery<Integer> query = session.createNativeQuery(countQuery);
            int count = query.addScalar("count", StandardBasicTypes.INTEGER).uniqueResultOptional().orElse(0);
            log.info("End Querry");
            
            Date endDate = new Date();
            testlog.info("getSizeAdavanceProcessSearch execute in:" + (endDate.getTime() - startDate.getTime()));
    
            log.trace("****************************** Finish getSizeAdavanceProcessSearch**********************");
            return count;
        }
        catch (QueryTimeoutException e) {
            throw new SearchCancelledException(String.format("Search count for id [%s] has been cancelled", cancellationHandler != null ? cancellationHandler.getSearchId() : null), e);
        }
        catch (Exception e)
        {
            log.error("Exception:" + e.getLocalizedMessage());
            return 0;
        }
        finally {
            if (cancellationHandler != null) {
                cancellationHandler.setRunningQuery(false);
            }
        }
    }

    /**
     * Runs a count query over the wrapper's JDBC connection. The value of the "count" column in
     * the last row read is returned. Sneaky.throwing lets SQLException leave the lambda. Any
     * failure, including the null ResultSet that ExecuteQuery returns on error, is logged and
     * gives 0.
     */
    public static int getSizeAdavanceProcessSearch(String sCountQuery)
    {
        Logger testlog = Logger.getLogger("TestLog");
        log.trace("******************************getSizeAdavanceProcessSearch********************");
        try
        {
            return TransactionWrapper.get().doInHibernateJdbcConnection(con -> Sneaky.throwing(() ->
            {
                Date dtStart = new Date();

                int iCount = 0;

                try (Statement st = con.createStatement())
                {
                    log.info("Start querry");
                    log.info("Querry: " + sCountQuery);

                    try (ResultSet rs = ExecuteQuery(sCountQuery, st))
                    {
                        log.info("End Querry");

                        while (rs.next())
                        {
                            iCount = rs.getInt("count");
                        }
                    }
                }

                Date dtEnd = new Date();
                testlog.info("getSizeAdavanceProcessSearch execute in:" + (dtEnd.getTime() - dtStart.getTime()));

                log.trace("****************************** Finish getSizeAdavanceProcessSearch**********************");
                return iCount;
            }));
        }
        catch (Exception e)
        {
            log.error("Exception:" + e.getLocalizedMessage());
            return 0;
        }
    }

    /**
     * Expands a ';'-separated default search value. Each part goes through replaceSymbols, the
     * results are split on ';' again, and blank entries are dropped. A LinkedHashSet removes
     * duplicates while keeping first-seen order. With exact search on, "<USERGROUPS>;admin" for a
     * user in groups G1 and admin gives "G1;admin". If the value contains <OMIT_WHEN_EMPTY> and
     * nothing remains, OmitWhenEmptyException is thrown. Empty or null input is returned
     * unchanged.
     */
    public static String setValuesForDefaults(String value, String username) throws OmitWhenEmptyException
    {
        if (StringUtils.isEmpty(value))
        {
            return value;
        }

        boolean exactSearch = SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH);

        String outputValue;
        boolean omitWhenEmpty = false;
        Set<String> values = new LinkedHashSet<>();
        for (String defaultValue : value.trim().split(";"))
        {
            outputValue = "";
            if (value.contains("<OMIT_WHEN_EMPTY>"))
            {
                omitWhenEmpty = true;
            }
            outputValue = replaceSymbols(defaultValue, username, exactSearch);

            Arrays.stream(outputValue.split(";"))
                .filter(StringUtils::isNotBlank)
                .forEach(values::add);
        }

        if (omitWhenEmpty && values.isEmpty())
        {
            throw new OmitWhenEmptyException();
        }
        return String.join(";", values);
    }

    /**
     * Replaces the user, unit, group and subordinate markers in a fixed order, then <USERNAME>,
     * then a date marker. Each list marker turns one part into several ';'-joined copies, so
     * "<USEROUS>-x" with units A and B becomes "A-x;B-x". Only the first <GROUP_name> marker is
     * expanded.
     */
    private static String replaceSymbols(String value, String username, boolean exactSearch)
    {
        if (value.contains("<OMIT_WHEN_EMPTY>"))
        {
            value = value.replace("<OMIT_WHEN_EMPTY>", "");
        }
        if (value.contains("<USEROUS>"))
        {
            value = replaceSymbolSubValues("<USEROUS>", value, exactSearch, getUserOUs(username));
        }
        if (value.contains("<USEROUSYMBOLS>"))
        {
            value = replaceSymbolSubValues("<USEROUSYMBOLS>", value, exactSearch, getUserOrganizationalUnitsSymbols(username));
        }
        if (value.contains("<USERSUBOUS>"))
        {
            value = replaceSymbolSubValues("<USERSUBOUS>", value, exactSearch, getUserSubOUs(username));
        }
        if (value.contains("<USERSUBOUSYMBOLS>"))
        {
            value = replaceSymbolSubValues("<USERSUBOUSYMBOLS>", value, exactSearch, getUserSubOrganizationalUnitSymbols(username));
        }
        if (value.contains("<USERGROUPS>"))
        {
            value = replaceSymbolSubValues("<USERGROUPS>", value, exactSearch, getUserGroups(username));
        }
        if (value.contains("<SUBORDINATES>"))
        {
            PositionFinder positionFinder = FinderFactory.getPositionFinder();
            value = replaceSymbolSubValues("<SUBORDINATES>", value, exactSearch, positionFinder.getUserDirectSubordinates(username));
        }
        if (value.contains("<ALL_SUBORDINATES>"))
        {
            PositionFinder positionFinder = FinderFactory.getPositionFinder();
            value = replaceSymbolSubValues("<ALL_SUBORDINATES>", value, exactSearch, positionFinder.getUserAllSubordinates(username));
        }
        if (value.contains("<GROUP_"))
        {
            value = replaceSymbolSubValues(String.format("<GROUP_%s>", getGroupNameFromGroupSymbol(value)), value,
                    exactSearch, getUsernamesFromGroupSymbol(value));
        }
        // With exact search off, a part that is exactly <USERNAME> gets the login in double
        // quotes, matching how list markers quote their items.
        if (!exactSearch && "<USERNAME>".equals(value))
        {
            username = "\"" + username + "\"";
        }
        if (value.contains("<USERGROUPS_USERS>"))
        {
            value = replaceSymbolSubValues("<USERGROUPS_USERS>", value, exactSearch, getUserGroupsUsers(username));
        }
        value = value.replace("<USERNAME>", username);
        value = replaceDateMarker(value);
        return value;
    }

    /**
     * Produces one copy of the value for each sub-value, with the symbol replaced, and joins the
     * copies with ';'. An empty list gives an empty string, so the marker's part disappears from
     * the result.
     */
    private static String replaceSymbolSubValues(String symbol, String value, boolean exactSearch, List<String> subValues)
    {
        return convertToExactValuesIfNecessary(exactSearch, symbol.equals(value), subValues).stream()
                .map(subValue -> value.replace(symbol, subValue))
                .collect(Collectors.joining(";"));
    }

    /**
     * Items are wrapped in double quotes only when exact search is off and the part consists of
     * the marker alone, so "<USERGROUPS>" becomes "\"G1\";\"G2\"".
     */
    private static List<String> convertToExactValuesIfNecessary(boolean exactSearch, boolean isExactSymbol, List<String> items)
    {
        if (!exactSearch && isExactSymbol)
        {
            return items.stream()
                    .map(item -> "\"" + item + "\"")
                    .collect(Collectors.toList());
        }
        return items;
    }

    /**
     * DateMarker detects one marker in the text, and every occurrence of that marker's original
     * text is replaced by its formatted value. Text without a marker is returned unchanged.
     */
    public static String replaceDateMarker(String textToReplace)
    {
        DateMarker dateMarker = DateMarker.getDateMarkers(textToReplace);
        if (dateMarker != null)
        {
            return textToReplace.replace(dateMarker.getOriginalValue(), dateMarker.getFormatedValue());
        }
        return textToReplace;
    }

    /**
     * Lists the names of the organizational units of all the user's positions, skipping positions
     * without a unit. A unit held through two positions appears twice. Any error returns an empty
     * list.
     */
    public static ArrayList<String> getUserOUs(String username)
    {
        log.info("**********************getUserOUs****************");

        try
        {
            ArrayList<String> units = new ArrayList<>();

            PositionFinder positionFinder = FinderFactory.getPositionFinder();
            List<Position> positions = positionFinder.findByUserName(username, new String[] {"organizationalUnit"});

            for (Position position : positions)
            {
                if (position.getOrganizationalUnit() != null)
                {
                    units.add(position.getOrganizationalUnit().getName());
                }
            }

            return units;
        } catch (Exception e)
        {
            log.error(e);
        }

        return new ArrayList<>();
    }

    /**
     * Works like getUserOUs but returns unit symbols instead of names.
     */
    public static List<String> getUserOrganizationalUnitsSymbols(String username)
    {
        try
        {
            List<String> organizationalUnitsSymbols = new ArrayList<>();

            PositionFinder positionFinder = FinderFactory.getPositionFinder();
            List<Position> userPositions = positionFinder.findByUserName(username, new String[] {"organizationalUnit"});

            for (Position position : userPositions)
            {
                if (position.getOrganizationalUnit() != null)
                {
                    organizationalUnitsSymbols.add(position.getOrganizationalUnit().getSymbol());
                }
            }

            return organizationalUnitsSymbols;
        } catch (Exception e)
        {
            log.error(e);
        }

        return new ArrayList<>();
    }

    /**
     * Lists the names of the units the finder returns as sub-units for the user. Errors give an
     * empty list.
     */
    public static ArrayList<String> getUserSubOUs(String username)
    {
        log.info("**********************getUserSubOUs****************");

        try
        {
            OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();
            List<OrganizationalUnit> units = organizationalUnitFinder.getSubOrganizationalUnitsForUser(username);

            ArrayList<String> names = new ArrayList<>();
            for (OrganizationalUnit unit : units)
            {
                names.add(unit.getName());
            }

            return names;
        } catch (Exception e)
        {
            log.error(e);
        }

        return new ArrayList<>();
    }

    /**
     * Lists the symbols of the user's sub-units. Errors give an empty list.
     */
    public static List<String> getUserSubOrganizationalUnitSymbols(String username)
    {
        try
        {
            OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();
            List<OrganizationalUnit> units = organizationalUnitFinder.getSubOrganizationalUnitsForUser(username);

            List<String> symbols = new ArrayList<>();
            for (OrganizationalUnit unit : units)
            {
                symbols.add(unit.getSymbol());
            }

            return symbols;
        } catch (Exception e)
        {
            log.error(e);
        }

        return new ArrayList<>();
    }

    /**
     * Unlike the unit helpers, this has no catch, so a failing user or group lookup propagates out
     * of setValuesForDefaults.
     */
    private static List<String> getUserGroups(String username)
    {
        UserFinder userFinder = SpringContext.getBean(UserFinder.class);
        return userFinder.findByUserName(username, new String[]{"groups"}).getGroups().stream()
                .map(UserGroup::getName)
                .collect(Collectors.toList());
    }

    /**
     * Collects the login names of every member of every group the user belongs to. distinct keeps
     * only the first occurrence of a name shared by several groups.
     */
    private static List<String> getUserGroupsUsers(String username)
    {
        UserFinder userFinder = SpringContext.getBean(UserFinder.class);
        return userFinder.findByUserName(username, new String[]{"groups"}).getGroups().stream()
                .flatMap(userGroup -> userGroup.getUsers().stream())
                .map(User::getUserName)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Uses the same normalization as date handling in putContextValue. "5-3-2024" becomes
     * "2024/3/5", and "2024-03-05" becomes "2024/03/05". Null input throws NullPointerException.
     */
    public static String formatDateString(String sDate)
    {
        sDate = sDate.replaceAll("^(\\d{1,2})[.-](\\d{1,2})[.-](\\d{4})", "$3/$2/$1");
        sDate = sDate.replaceAll("[\\\\]", "/");
        sDate = sDate.replaceAll("[-]", "/");
        sDate = sDate.replaceAll("[.]", "/");
        return sDate;
    }

    /**
     * Resolves the group named in the value's <GROUP_...> marker to its members' login names.
     * Stream.toList makes the result unmodifiable. Any lookup failure returns an empty list.
     */
    public static List<String> getUsernamesFromGroupSymbol(String value)
    {
        try
        {
            String groupName = getGroupNameFromGroupSymbol(value);

            UserGroupFinder userGroupFinder = SpringContext.getBean(UserGroupFinder.class);
            UserGroup userGroup = userGroupFinder.findByName(groupName, new String[] {"users"});

            return userGroup.getUsers().stream()
                    .map(User::getUserName)
                    .toList();
        } catch (Exception e)
        {
            log.error(e);
        }

        return new ArrayList<>();
    }

    /**
     * Takes the text between "<GROUP_" and the next '>', so "x<GROUP_Sales>y" gives "Sales".
     * Callers check for "<GROUP_" first. A marker without a closing '>' throws
     * StringIndexOutOfBoundsException.
     */
    public static String getGroupNameFromGroupSymbol(String value)
    {
        int begin = value.indexOf("<GROUP_") + "<GROUP_".length();
        int end = value.indexOf('>', begin);
        return value.substring(begin, end);
    }

    /**
     * Metoda sprawdza czy tekst reprezentuje typ liczbowy i zwraca wykryty typ
     *
     * @param sTest
     * @return
     */
    public static Class<?> getStringNumericType( String sTest ) throws NullPointerException
    {
       // Detects the narrowest numeric type by trying the parsers in a fixed order after a comma
       // becomes a dot and spaces are removed. "42" gives Integer, "3000000000" gives Long, and
       // "1,5" gives Double. Text no parser accepts gives null, and null text throws
       // NullPointerException.
       try
       {
            sTest = sTest.replaceAll(",",".").replaceAll(" ", "");
            Integer.parseInt(sTest);
            return Integer.class;
       }
       catch (NumberFormatException nfe1)
       {
           try
           {
                Long.parseLong(sTest);
                return Long.class;
           }
           catch (NumberFormatException nfe2)
           {
               try
               {
                    Double.parseDouble(sTest);
                    return Double.class;
               }
               catch (NumberFormatException nfe3)
               {
                   try
                   {
                        Float.parseFloat(sTest);
                        return Float.class;
                   }
                   catch (NumberFormatException nfe4)
                   {
                       try
                        {
                            Short.parseShort(sTest);
                            return Short.class;
                        }
                        catch (NumberFormatException nfe5)
                        {
                            try
                            {
                                 Byte.parseByte(sTest);
                                 return Byte.class;
                            }
                            catch (NumberFormatException nfe6)
                            {
                                return null;
                            }
                        }
                   }
               }
           }
       }
    }

    /**
     * Method synchronizing data from process into archive data documents.
     *
     * @param ti
     * @param sProcessId
     * @param sActivityId
     * @param hmVariable
     *
     * @throws Exception
     */
    public static void synchronizeArchiveAndProcessVariable(SharkTransaction ti, String sProcessId,
    String sActivityId, HashMap hmVariable) throws Exception
    {
        // Pushes process variables into the archive documents listed in the process's DocIds
        // variable. The activity's context is merged into hmVariable, which changes the caller's
        // map. The variables are saved to the process index table first. Then, for each
        // synchronizeIndecies or newDocument action of the process definition, every listed file
        // id is looked up in the action's document class and receives its mapped variable values
        // through UpdateIndeciesToDB.
        log.info("Starting SynchronizeArchiveAndProcessVariable...");

        String sProcessDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(ti, sProcessId);
        List<ActionTable> alActions = DBUtils.getActionByProcessId(sProcessDefId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sName = "DocIds";

        log.info("sProcessId :" + sProcessId);

        WfProcess process = SharkUtils.getExecutionAdministration().getProcess(ti, sProcessId);
        WfActivity wfActivity = SharkFunctions.GetWfActivity(ti, SharkUtils.getExecutionAdministration(), sProcessId, sActivityId);

        if (wfActivity != null)
        {
            HashMap hmActivityContext = (HashMap) SharkFunctions.GetActivityContext(ti, wfActivity);
            hmVariable.putAll(hmActivityContext);
        }

        // The variables are saved to the process table before the archive update, and the early
        // return below still leaves that save in place.
        SaveVariableValuesToDB(ti, SharkFunctions.getPackageManager().getPackageByWfProcess(ti, process), process, hmVariable);

        String sDocIds = (String) hmVariable.get(sName);
        Object obj = process.process_context(ti).get(sName);

        // The sync runs only when the process context defines DocIds. A value present only in
        // hmVariable is not enough to continue.
        if(obj == null)
        {
            return;
        }

        if(sDocIds == null || sDocIds.compareTo("") == 0)
        {
            sDocIds = obj.toString();
        }
        
        log.info("sDocIds: " + sDocIds);
        if (sDocIds != null && sDocIds.compareTo("") != 0)
        {
            // DocIds holds comma-separated file ids. Each one is looked up by file id, and then
            // updated by the index row id found.
            String[] asDocId = sDocIds.split(",");

            for (int i = 0; i < alActions.size(); i++)
            {
                ActionTable actionTable = alActions.get(i);
                log.info("action:" + actionTable.getId() + " name:" + actionTable.getActionName() +
                    " value:" + actionTable.getActionValue() + " value2:" + actionTable.getActionValue2());

                // actionValue2 holds "indexId=variable" pairs. getMappingForAction turns them into
                // variable-to-index-id entries, which select and rename the variables below.
                HashMap hmMapping = getMappingForAction(actionTable.getActionValue2());

                Object[] aObj = hmVariable.keySet().toArray();

                if (actionTable.getActionType().compareTo("synchronizeIndecies") == 0 ||
                    actionTable.getActionType().compareTo("newDocument") == 0)
                {
                    for (int j = 0; j < asDocId.length; j++)
                    {
                        log.info("sDocId:" + asDocId[j]);
                        DocumentData document = GetDocumentByFileId(actionTable.getDocclassId().toString(), asDocId[j]);

                        if (document != null)
                        {
                            log.info("Document is not null.");
                            log.info("aObj.length:" + aObj.length);
                            log.info("hmMapping.length:" + hmMapping.size());
                            HashMap hmIndecies = new HashMap();

                            for (int y = 0; y < aObj.length; y++)
                            {
                                String sVariableName = (String) aObj[y];
                                log.info("sVariableName:" + sVariableName);
                                if (hmMapping.containsKey(sVariableName))
                                {
                                    Object objValue = hmVariable.get(sVariableName);
                                    String sIndexName = (String) hmMapping.get(sVariableName);

                                    // Mapped values become text as in UpdateIndeciesToDB, with
                                    // dates as "yyyy-MM-dd HH:mm:ss". Types other than those
                                    // listed must be Strings, or the cast fails. A null value is
                                    // skipped.
                                    String sVariableValue = "";

                                    if (objValue instanceof java.lang.Double)
                                    {
                                        log.info("double");
                                        sVariableValue = "" + (Double) objValue;
                                    } else if (objValue instanceof java.lang.Float)
                                    {
                                        log.info("float");
                                        sVariableValue = "" + (Float) objValue;
                                    } else if (objValue instanceof java.lang.Long)
                                    {
                                        log.info("Long");
                                        sVariableValue = ((Long) objValue).toString();
                                    } else if (objValue instanceof java.lang.Boolean)
                                    {
                                        log.info("bool");
                                        sVariableValue = ((Boolean) objValue).toString();
                                    } else if (objValue instanceof java.util.Date)
                                    {
                                        log.info("Date1");
                                        java.util.Date dt = (java.util.Date) objValue;
                                        log.info(dt.toLocaleString());
                                        sVariableValue = sdf.format(new java.util.Date(dt.getTime()));
                                    } else
                                    {
                                        log.info("string");
                                        sVariableValue = (String) objValue;
                                    }

                                    log.info(sIndexName+"="+sVariableValue);
                                    if (sVariableValue != null)
                                        hmIndecies.put(sIndexName, sVariableValue);
                                }
                            }
                            log.info("hmIndecies.size():" + hmIndecies.size());
                            // The update runs only when at least one mapped variable is present,
                            // so a document with no matching variables is left alone.
                            if (hmIndecies.size() > 0)
                                UpdateIndeciesToDB(hmIndecies, actionTable.getDocclassId().toString(), "" + document.getLDocumentId());
                        } else
                            log.info("Document is null.");
                    }
                }
            }

            log.info("End SynchronizeArchiveAndProcessVariable...");
        } else
        {
            log.info("sDocIds null");
            log.info("End SynchronizeArchiveAndProcessVariable (return)...");
        }
    }

    /**
     * Reads "indexId=variable&..." into a variable-to-index-id map, so "12=Amount&15=Date" gives
     * {"Amount":"12","Date":"15"}. A variable named twice keeps its last index id. Pairs without a
     * value are skipped.
     */
    public static HashMap getMappingForAction(String sValues)
    {
        HashMap hmMapping = new HashMap();

        if (StringUtils.isNotEmpty(sValues))
        {
            String[] sSets = sValues.split("&");

            for (int i = 0; i < sSets.length; i++)
            {
                String[] sSet = sSets[i].split("=");
                if (sSet.length > 1)
                {
                    hmMapping.put(sSet[1], sSet[0]);
                }
            }
        }
        return hmMapping;
    }

    /**
     * Keeps the elements of list_1 that also occur in list_2, in list_1 order and without repeats.
     * [1,2,2,3] and [2,3,4] give [2,3]. Each test is a linear contains on list_2.
     */
    public static <T> List<T> findIntersectionOfLists(List<T> list_1, List<T> list_2)
    {
        return list_1.stream().distinct().filter(list_2::contains).collect(Collectors.toList());
    }

    private static String truncateIfNeeded(String value, int maxLen)
    {
        return value.length() > maxLen ? value.substring(0, maxLen) : value;
    }

    /**
     * Renders a number as plain SQL text. "true" and "false", in any case, pass through in lower
     * case. Other text goes through BigDecimal, so " 1e3 " becomes 1000 and "0012.50" becomes
     * 12.50. Invalid text throws NumberFormatException to the caller.
     */
    private static String toSqlLiteral(String value)
    {
        String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed))
        {
            return trimmed.toLowerCase();
        }
        return new BigDecimal(trimmed).toPlainString();
    }

}
