/*
 * Brings each workflow process's index table into line with the data fields declared in the loaded
 * Shark XPDL packages, and parses extended attribute text written as key=value lines. An update
 * loads the package definitions and opens one Hibernate session and transaction for all of them.
 * For each workflow process it either creates the table or queues column changes as
 * UpdateDtoForNow records. The queue is then run grouped, or one statement at a time on Oracle,
 * and each applied change is recorded through the datafield history service. Columns with no
 * matching data field are dropped only while the process table holds no rows, and any failure
 * rolls the transaction back and is rethrown as a RuntimeException.
 */
package com.talrarex.util.workflowData;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflowData.domain.ChangeType;
import com.valdador.pwfl.workflowData.domain.DatafieldHistory;
import com.valdador.pwfl.workflowData.service.WorkflowDatafieldHistoryService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcesses;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.jdbc.ReturningWork;

/**
 * Stateless utility class; every method is static, and the update entry points take the
 * class-level lock because they are static synchronized.
 */
@Slf4j
@SuppressWarnings({"rawtypes", "unchecked"})
public class XpdlTools {

    @SuppressWarnings("unused")
	public static String basePath;

    /**
     * Metoda parsuje jedna linie z ExtendedAttribute z wartością rozumianą jako klucz = wartość
     *
     * @param sExtendedAttributeLine linia z ExtendedAttribute
     * @return tablica dwu stringów z wartością przed pierwszym znakiem równa i po nim.
     * Null jeżeli w linii nie było znaku równa.
     */
    public static String[] parseExtendedAttributeLineToKeyValue(String sExtendedAttributeLine) {
        // The limit of 2 means only the first '=' separates key from value, so "a=b=c" gives ["a",
        // "b=c"] and "key=" gives ["key", ""]; a line without '=' yields one element and falls
        // through to null. Neither part is trimmed, and a null line throws NullPointerException.
        String[] sSplitLine = sExtendedAttributeLine.split("=", 2);
        if (sSplitLine != null && sSplitLine.length == 2) {
            return new String[] {sSplitLine[0], sSplitLine[1]};
        }
        return null;
    }

    /**
     * Metoda parsuje stringa z wartością rozumianą jako n linii w formacie
     * klucz = wartość i zwraca mapę zawierającą jako klucze dane string przed pierwszym znakiem '='
     * a jako wartości te, które są za tym znakiem.
     *
     * @param sExtendedAttributeValue String z parametrami
     * @return mapa klucz-wartość
     */
    public static Map<String, String> parseExtendedAttributeValueToMap(String sExtendedAttributeValue) {
        // Uses unique keys, so when a key repeats the value from its last line wins.
        return parseExtendedAttributeValueToMap(sExtendedAttributeValue, true);
    }

    // Splits only on "\n", so text with "\r\n" endings leaves a trailing "\r" on each value. With
    // uniqueKeys false, repeated keys are joined with commas: "a=1\na=2" gives {a="1,2"}. Empty
    // text yields an empty map, because "" splits into one line with no '='. Text made only of
    // newlines splits into zero lines and returns null.
    public static Map<String, String> parseExtendedAttributeValueToMap(String sExtendedAttributeValue, boolean uniqueKeys) {
        // podziel na linie
        String[] sEAValueLines = sExtendedAttributeValue.split("\n");
        if (sEAValueLines != null && sEAValueLines.length > 0) {
            // przeleć po wszystkich liniach
            Map<String, String> mResult = new LinkedHashMap<>(sEAValueLines.length);
            for (String sEAValueLine : sEAValueLines) {
                String[] sEALineKeyValue = parseExtendedAttributeLineToKeyValue(sEAValueLine);
                if (sEALineKeyValue != null) {
                    var value = mResult.get(sEALineKeyValue[0]);
                    // The incoming value replaces the stored one when keys must be unique or the
                    // key is new; otherwise it is appended after a comma.
                    value = (uniqueKeys || value == null) ? sEALineKeyValue[1] : value + "," + sEALineKeyValue[1];
                    // sparsowano dane, przypisz do mapy wynikowej
                    mResult.put(sEALineKeyValue[0], value);
                }
            }
            // zwróc mapę
            return mResult;
        }
        return null;
    }

    /**
     * Parsuje wszystkie atrybuty o nazwach przekazanych jako parametry i zwraca je jako mapę par
     * klucz-wartość, gdzie kluczem jest nazwa parametry, a wartością jego Vvalue
     *
     * @param sExtendedAttributeNames nazwy rozpatrywanych EA
     * @param workflowVariableEAs     EA pochodzące z XPDLa
     * @return mapa klucz-wartość, gdzie kluczem jest nazwa atrybutu
     */
    public static Map<String, String> parseExtendedAttributesToMap(String[] sExtendedAttributeNames, ExtendedAttributes workflowVariableEAs) {
        // Map order follows the order of the names array; only the first attribute with each name
        // is read.
        Map<String, String> mResultMap = new LinkedHashMap<String, String>();

        // szukaj każdego atrybutu o danej nazwie
        for (String sExtendedAttributeName : sExtendedAttributeNames) {
            // w atrybutach zmiennej
            ExtendedAttribute workflowVariableEA = workflowVariableEAs.getFirstExtendedAttributeForName(sExtendedAttributeName);
            // Names that have no attribute, or whose attribute has a null value, are left out of
            // the map instead of being mapped to null.
            if (workflowVariableEA != null && workflowVariableEA.getVValue() != null) {
                mResultMap.put(sExtendedAttributeName, workflowVariableEA.getVValue());
            }
        }

        return mResultMap;
    }

    // A null package id means every package id known to the package manager; filled tables keep
    // their column types.
    public static void updateDataBaseAfterSharkPackageUpdate() {
        updateDataBaseAfterSharkPackageUpdate(null, false);
    }

    // Updates one package only, without changing column types in tables that already hold rows.
    public static synchronized void updateDataBaseAfterSharkPackageUpdate(String packageId) {
        updateDataBaseAfterSharkPackageUpdate(packageId, false);
    }

    // Builds the list of package ids (one id, or all of them for null) and walks every workflow
    // process of each package through updateProcessTable. It passes one shared session so all
    // column changes and history rows belong to the same transaction. The transaction is committed
    // once at the end, or rolled back on the first exception.
    public static synchronized void updateDataBaseAfterSharkPackageUpdate(String packageId, boolean updateFilledTables) {

        log.trace("****************************** XpdlTools.updateDataBaseAfterSharkPackageUpdate ********************");

        List<String> packageIds = null;
        if (packageId == null) {
            packageIds = SharkFunctions.getPackageManager().getPackageIds();
        } else {
            packageIds = new ArrayList<>();
            packageIds.add(packageId);
        }

        SessionFactory sessionFactory = HibernateUtil.getSessionFactory();
        // The session and transaction opened here are handed down to every helper below, which run
        // their queries and history saves on them instead of opening their own.
        Session session = sessionFactory.openSession();
        Transaction transaction = session.beginTransaction();
        try {
            for (String packId : packageIds) {
                org.enhydra.shark.xpdl.elements.Package packageObj = SharkFunctions.getPackageManager().getPackage(packId);
                // An id with no loaded package is skipped with a warning and does not abort the
                // remaining packages.
                if (packageObj == null) {
                    log.warn("Nie znaleziono pakietu: przechodze do następnego.");
                    continue;
                }
                // Obsługa: 1 pakiet ma wiele procesów
                WorkflowProcesses workflowProcesses = packageObj.getWorkflowProcesses();
                // Each workflow process has its own index table, named from its process id by
                // getTableName.
                for (int i = 0; i < workflowProcesses.size(); ++i) {
                    WorkflowProcess workflowProcess = (WorkflowProcess) workflowProcesses.get(i);
                    updateProcessTable(packageObj, workflowProcess, updateFilledTables, session);
                }

            }
            log.info("Commiting database upgrade changes");
            transaction.commit();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            log.info("Rolling back database upgrade changes");
            transaction.rollback();
            // The full exception and stack trace are logged above; the thrown RuntimeException
            // carries only the localized message.
            throw new RuntimeException(ex.getLocalizedMessage());
        } finally {
            // The session is closed only if still open, on both the commit and the rollback paths.
            if (session.isOpen()) {
                session.close();
            }
        }
    }

    // Creates the process table when it is missing. Otherwise it queues one change set per data
    // field through updateDatafieldColumn, runs the queue, and then drops leftover columns if the
    // table has no rows.
    private static void updateProcessTable(org.enhydra.shark.xpdl.elements.Package packageObj, WorkflowProcess workflowProcess, boolean updateFilledTables, Session session) {
        String workflowProcessId = workflowProcess.getId();
        String processTableName = XpdlTools.getTableName(workflowProcessId);

        // These details have no variable id or class yet; removeUnusedColumns fills them in for
        // each dropped column before writing history.
        DatabaseUpdateDetails updateMeta = DatabaseUpdateDetails
                .builder()
                .packageId(packageObj.getId())
                .processDefId(workflowProcess.getId())
                .updateFilledTables(updateFilledTables)
                .build();

        // A newly created table is built from the package definition and needs no column
        // comparison, so the method returns early.
        if (!checkTableExists(processTableName, session)) {
            log.info("Table {} doesn't exist", processTableName);
            DBUtils.createIndecesTable(packageObj, workflowProcessId, processTableName, session);
            log.info("Table {} has been created", processTableName);
            return;
        }
        log.info("Table {} already exists", processTableName);

        // id pol wszystkich datafieldow tej tabeli / procesu
        DataFields dataFields = workflowProcess.getDataFields();
        // Ids of every data field of the process; getUnusedColumns compares table columns against
        // this list.
        List<String> variableIds = new LinkedList<>();

        // trzymamy 3 rzeczy: komende SQL, szczegóły zmiennej, rodzaj zmiany
        List<UpdateDtoForNow> queries = new LinkedList<>();

        // tu ma miejsce wlasciwa aktualizacja/dodanie kolumn w tabeli
        for (int j = 0; j < dataFields.size(); ++j) {
            DataField dataField = (DataField) dataFields.get(j);
            variableIds.add(dataField.getId());
            // A separate details object is built for each field because the queued records keep a
            // reference to it, and the history is written later from its variable id and class. If
            // one object were shared and mutated, every record would report the last field.
            DatabaseUpdateDetails fieldMeta = DatabaseUpdateDetails
                    .builder()
                    .packageId(packageObj.getId())
                    .processDefId(workflowProcess.getId())
                    .updateFilledTables(updateFilledTables)
                    .build();
            // setter i potem reuse w metodzie
            fieldMeta.setVariableId(dataField.getId());
            // The Java type name taken from the XPDL data type is later compared with the JDBC
            // class of the existing column.
            fieldMeta.setVariableClass(dataField.getDataType().getJavaType());
            updateDatafieldColumn(fieldMeta, dataField, session, queries);
        }

        // Nothing is executed when no field needed a change.
        if (!queries.isEmpty()) {
            // dla Oracle każda zmiana wykonywana jest osobnym zapytaniem
            if (NativeSqlUtils.getDatabaseType().equals(DatabaseType.Oracle)) {
                executeUpdateColumnsOracle(session, queries, processTableName);
            } else {
                executeUpdateColumns(session, queries, processTableName);
            }
        }

        // usuń niewykorzystywane kolumny tylko wtedy, o ile tabela procesu nie zawiera żadnych danych.
        log.info("Processing unused columns in table {}", processTableName);
        // The emptiness check runs after the queued changes were applied, on the same session.
        if (isTableEmpty(processTableName, session)) {
            removeUnusedColumns(updateMeta, variableIds, session);
        } else {
            log.warn("Table {} is not empty. Unused columns will not be dropped", processTableName);
        }
    }

    /**
     * Grupuje komendy SQL według rodzaju zmiany:
     * - usunięcia i zmiany nazw kolumn wykonywane są w jednym zapytaniu
     * - dodawane kolumny wykonywane są w jednym zapytaniu
     * Na końcu wszystkie zmiany zapisywane są do historii.
     *
     * @param session
     * @param queries
     * @param processTableName
     */
    private static void executeUpdateColumns(Session session, List<UpdateDtoForNow> queries, String processTableName) {

        // 1. remove + rename // 2. add

        var nonAddQuery = queries.stream()
                .filter(query -> query.changeType() != ChangeType.ADD)
                .map(UpdateDtoForNow::query)
                .collect(Collectors.joining(";"));

        // REMOVE and RENAME statements are joined with ';' and run as one statement before any
        // ADD. This order is needed because a re-added column reuses the name that was just
        // dropped or renamed away.
        if (StringUtils.isNotBlank(nonAddQuery)) {
            var nonAddSimpleQuery = new SimpleQuery(nonAddQuery);
            nonAddSimpleQuery.executeUpdate(session);
        }

        // ADD entries are only " name type" fragments; the database-specific implementation
        // combines them with the table name into a single add statement, and a blank result is
        // skipped.
        String addMultipleColumnsQuery = NativeDatabase.getImplementation().getAddMultipleColumnsQuery
                (
                        queries.stream().filter(query -> query.changeType() == ChangeType.ADD)
                                .map(UpdateDtoForNow::query)
                                .toList(),
                        processTableName
                );
        if (StringUtils.isNotBlank(addMultipleColumnsQuery)) {
            var addColumnSimpleQuery = new SimpleQuery(addMultipleColumnsQuery);
            addColumnSimpleQuery.executeUpdate(session);
        }

        // zapis wszystkich zmian do historii
        queries.forEach(historyQuery -> saveChangeColumnToHistory(historyQuery.details(), historyQuery.renamedColumn(),
                historyQuery.renamedColumnClass(), historyQuery.changeType(), session));
    }

    /**
     * Wykonuje każdą zmianę osobnym zapytaniem i od razu zapisuje ją do historii zmian.
     */
    private static void executeUpdateColumnsOracle(Session session, List<UpdateDtoForNow> queries, String processTableName) {
        // Each queued change is executed as its own statement and its history row is saved right
        // after it, keeping the queue order of drop or rename before add.
        queries.forEach(query -> {
            String queryString;
            if (query.changeType() == ChangeType.ADD) {
                StringBuilder queryBuilder = new StringBuilder();
                // ADD fragments lack the ALTER TABLE part, so the full statement is built from the
                // table name, the dialect's add-column keyword and the fragment. For table
                // pm_idx_P1 and fragment " amount T" this yields "ALTER TABLE pm_idx_P1 " followed
                // by that keyword and " amount T".
                queryBuilder.append("ALTER TABLE ");
                queryBuilder.append(processTableName);
                queryBuilder.append(' ');
                queryBuilder.append(HibernateUtil.getDialect().getAddColumnString());
                queryBuilder.append(query.query());
                queryString = queryBuilder.toString();
            } else {
                queryString = query.query();
            }

            SimpleQuery simpleQuery = new SimpleQuery(queryString);
            simpleQuery.executeUpdate(session);
            saveChangeColumnToHistory(query.details(), query.renamedColumn(), query.renamedColumnClass(), query.changeType(), session);
        });
    }

    public static boolean checkTableExists(String tableName, Session session) {
        // The existence query comes from the database-specific implementation; any non-null single
        // result counts as the table existing.
        SimpleQuery tableExistsQuery = new SimpleQuery(NativeDatabase.getImplementation().getTableExistsQuery(tableName));
        Object result = tableExistsQuery.uniqueResult(session);
        return result != null;
    }

    public static String getTableName(String workflowProcessId) {
        // The process id is used verbatim, so process "Order" maps to table "pm_idx_Order".
        return "pm_idx_".concat(workflowProcessId);
    }

    // Only queues statements and executes none, so the "Added"/"Removed" log lines below report
    // queued work. A missing column gets an ADD. An existing column whose JDBC class is
    // incompatible gets REMOVE plus ADD when the table has no rows. When the table has rows and
    // updateFilledTables is set, it gets RENAME to a generated name plus ADD. Otherwise the column
    // is left as it is with a warning, and a compatible column gets nothing.
    private static void updateDatafieldColumn(DatabaseUpdateDetails updateDetails,
                                              DataField dataField,
                                              Session session,
                                              List<UpdateDtoForNow> queries) {

        String processTableName = XpdlTools.getTableName(updateDetails.getProcessDefId());
        DataType dataType = dataField.getDataType();
        String variableId = dataField.getId();
        // The XPDL basic type name, such as INTEGER or FLOAT, decides the SQL column type via
        // toDatabaseType.
        String variableBasicType = dataType.getDataTypes().getBasicType().getType().toString();
        String variableDatabaseType = toDatabaseType(variableBasicType);

        if (!XpdlTools.checkColumnExists(processTableName, variableId, session)) {
            log.info("Column {} doesn't exist in table {}", variableId, processTableName);
            queries.add(new UpdateDtoForNow(addColumnQuery(variableId, variableDatabaseType), updateDetails, ChangeType.ADD));
            log.info("Added column {} to table {}", variableId, processTableName);
        } else {
            log.info("Column {} already exists in table {}", variableId, processTableName);
            // Reads the current column's Java class from JDBC result set metadata, not from stored
            // values.
            String currentColumnClassName = getColumnClassName(processTableName, variableId, session);
            if (!isPmidxClassCompatibleWithClass(currentColumnClassName, updateDetails.getVariableClass())) {
                log.info("Changing the type of column {} is required", variableId);
                if (isTableEmpty(processTableName, session)) {
                    log.info("Changing the type of column {} is possible", variableId);
                    queries.add(new UpdateDtoForNow(dropColumnQuery(processTableName, variableId), updateDetails, ChangeType.REMOVE));
                    log.info("Removed column {} from table {}", variableId, processTableName);
                    queries.add(new UpdateDtoForNow(addColumnQuery(variableId, variableDatabaseType), updateDetails, ChangeType.ADD));
                    log.info("Added column {} to table {}", variableId, processTableName);
                } else {
                    if (updateDetails.isUpdateFilledTables()) {
                        log.warn("Changing type of existing column {} in table {}", variableId, processTableName);
                        WorkflowDatafieldHistoryService datafieldHistoryService = SpringContext.getBean(WorkflowDatafieldHistoryService.class);
                        // The column holding existing rows is kept under a name generated by the
                        // history service. That name and the column's old class travel in the
                        // RENAME record so the history can point to where the old data went.
                        String newColumnName = datafieldHistoryService.generateRandomColumnName(processTableName, session);

                        queries.add(
                                new UpdateDtoForNow(renameColumnQuery(processTableName, variableId, newColumnName),
                                        updateDetails,
                                        ChangeType.RENAME,
                                        newColumnName,
                                        currentColumnClassName)
                        );

                        log.info("Renamed column from {} to {} in table {}", variableId, newColumnName, processTableName);
                        queries.add(new UpdateDtoForNow(addColumnQuery(variableId, variableDatabaseType), updateDetails, ChangeType.ADD));
                        log.info("Added column {} to table {}", variableId, processTableName);
                    } else {
                        log.warn("Changing the type of column {} is not possible. Table {} is not empty", variableId, processTableName);
                    }
                }
            }
        }
    }

    /**
     * Sprawdza, czy klasa kolumny w tabeli procesu jest zgodna z klasą zmiennej.
     */
    public static boolean isPmidxClassCompatibleWithClass(String pmidxColumnClass, String variableClass) {
        // An exact class match is always compatible. String, Boolean and Date variables need a
        // String column. Long accepts Integer, Long, BigDecimal or BigInteger columns, Double
        // accepts Float or Double, and any other variable class is compatible only on an exact
        // match. For example, a Long variable over a BigDecimal column passes, while a Boolean
        // variable over an Integer column fails. A null variableClass throws NullPointerException.
        if (variableClass.equals(pmidxColumnClass)) {
            return true;
        } else if (Arrays.asList(String.class.getName(), Boolean.class.getName(), Date.class.getName())
                .contains(variableClass)) {
            return String.class.getName().equals(pmidxColumnClass);
        } else if (Long.class.getName().equals(variableClass)) {
            return Arrays.asList(Integer.class.getName(), Long.class.getName(), BigDecimal.class.getName(), BigInteger.class.getName())
                    .contains(pmidxColumnClass);
        } else if (Double.class.getName().equals(variableClass)) {
            return Arrays.asList(Float.class.getName(), Double.class.getName())
                    .contains(pmidxColumnClass);
        } else {
            return false;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private static String addColumnQuery(String columnName, String columnType) {
        // Produces only the column part with a leading space, for example ("amount", "T") gives "
        // amount T"; callers add the ALTER TABLE prefix or pass it to the multi-column builder.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(' ');
        queryBuilder.append(columnName);
        queryBuilder.append(' ');
        queryBuilder.append(columnType);
        return queryBuilder.toString();
    }

    private static String dropColumnQuery(String tableName, String columnName) {
        // For ("pm_idx_P", "a") this gives "ALTER TABLE pm_idx_P DROP COLUMN a", which is used
        // both for queued REMOVE entries and for immediate drops.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("ALTER TABLE ");
        queryBuilder.append(tableName);
        queryBuilder.append(" DROP COLUMN ");
        queryBuilder.append(columnName);
        return queryBuilder.toString();
    }

    private static SimpleQuery buildDropColumnQuery(String tableName, String columnName) {
        return new SimpleQuery(dropColumnQuery(tableName, columnName));
    }

    private static void dropColumn(String tableName, String columnName, Session session) {
        // Runs the drop at once on the given session, unlike the queued statements; it is used
        // while removing unused columns.
        SimpleQuery dropColumnQuery = buildDropColumnQuery(tableName, columnName);
        dropColumnQuery.executeUpdate(session);
    }

    private static String renameColumnQuery(String processTableName, String variableId, String newColumnName) {
        // Rename syntax differs between databases, so the statement text comes from the
        // database-specific implementation.
        return NativeDatabase.getImplementation().getRenameColumnQuery(processTableName, variableId, newColumnName);
    }

    private static void saveChangeColumnToHistory(DatabaseUpdateDetails updateDetails, ChangeType type, Session session) {
        // Used for changes that involve no renamed column, so both rename fields stay null.
        saveChangeColumnToHistory(updateDetails, null, null, type, session);
    }

    private static void saveChangeColumnToHistory(DatabaseUpdateDetails updateDetails,
                                                  String renamedColumn,
                                                  String renamedColumnClass,
                                                  ChangeType type,
                                                  Session session) {

        // Variable id and class are copied from the details at call time, so callers must set them
        // on the details before calling.
        DatafieldHistory history = DatafieldHistory.builder()
                .changeType(type)
                .packageId(updateDetails.getPackageId())
                .processDefId(updateDetails.getProcessDefId())
                .variableId(updateDetails.getVariableId())
                .variableClass(updateDetails.getVariableClass())
                .renamedColumn(renamedColumn)
                .renamedColumnClass(renamedColumnClass)
                .build();

        // The service is looked up from the Spring context on each call and saves through the
        // caller's session, which puts the history row in the same transaction as the column
        // change.
        WorkflowDatafieldHistoryService historyService = SpringContext.getBean(WorkflowDatafieldHistoryService.class);
        historyService.save(history, session);
    }

    // The basic type name is compared case-insensitively with "Integer" and "Float": INTEGER maps
    // to the dialect's BIGINT type and FLOAT to DOUBLE. Every other type, such as STRING or
    // BOOLEAN, maps to VARCHAR with the database-specific length.
    public static String toDatabaseType(String variableBasicType) {
        if (variableBasicType.equalsIgnoreCase(Integer.class.getSimpleName())) {
            return HibernateUtil.getDialect().getTypeName(Types.BIGINT);
        } else if (variableBasicType.equalsIgnoreCase(Float.class.getSimpleName())) {
            return HibernateUtil.getDialect().getTypeName(Types.DOUBLE);
        } else {
            // wszystkie inne typy jako VARCHAR o długości zależnej od bazy
            return HibernateUtil.getDialect().getTypeName(Types.VARCHAR,
                    NativeDatabase.getImplementation().getVarcharLength(),
                    0,
                    0);
        }
    }

    // Selects the single column limited to one row and returns the class JDBC reports for it in
    // the result set metadata, so the answer does not depend on any stored value.
    public static String getColumnClassName(String tableName, String columnName, Session session) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT ");
        queryBuilder.append(columnName);
        queryBuilder.append(" FROM ");
        queryBuilder.append(tableName);
        String query = queryBuilder.toString();
        final String limitQuery = NativeDatabase.getImplementation().getLimitQuery(query, 1);

        // doReturningWork gives access to the raw JDBC connection; try-with-resources closes the
        // statement and result set before the class name is returned.
        return session.doReturningWork(new ReturningWork<String>() {
            @Override
            public String execute(Connection connection) throws SQLException {
                String columnClassName = null;
                try (Statement statement = connection.createStatement();
                     ResultSet result = statement.executeQuery(limitQuery)) {
                    ResultSetMetaData meta = result.getMetaData();
                    columnClassName = meta.getColumnClassName(1);
                }
                return columnClassName;
            }
        });
    }

    // Reads the metadata of a one-row-limited SELECT * and lists column names in table order.
    private static List<String> getAllColumnNames(String tableName, Session session) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ");
        queryBuilder.append(tableName);
        String query = queryBuilder.toString();
        final String limitQuery = NativeDatabase.getImplementation().getLimitQuery(query, 1);

        return session.doReturningWork(new ReturningWork<List<String>>() {
            @Override
            public List<String> execute(Connection connection) throws SQLException {
                try (Statement statement = connection.createStatement();
                     ResultSet result = statement.executeQuery(limitQuery)) {
                    ResultSetMetaData meta = result.getMetaData();
                    List<String> columnNames = new LinkedList<>();
                    // JDBC column indexes start at 1, so the loop runs from 1 through the column
                    // count inclusive.
                    for (int i = 1; i < meta.getColumnCount() + 1; ++i) {
                        columnNames.add(meta.getColumnName(i));
                    }
                    return columnNames;
                }
            }
        });
    }

    public static boolean checkColumnExists(String tableName, String columnName, Session session) {
        // Same pattern as checkTableExists: a non-null single result from the database-specific
        // query means the column is present.
        SimpleQuery columnExistsQuery = new SimpleQuery(NativeDatabase.getImplementation().getColumnExistsQuery(tableName, columnName));
        Object result = columnExistsQuery.uniqueResult(session);
        return result != null;
    }

    public static boolean isTableEmpty(String tableName, Session session) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT COUNT(*) as COUNT FROM ");
        queryBuilder.append(tableName);
        SimpleQuery query = new SimpleQuery(queryBuilder.toString());
        // Fetches at most the first row of the COUNT result as a column-name-to-value map.
        List<Map<String, Object>> result = query.list(session, 0, 1);

        // nazwę klucza z liczbą wierszy bierzemy z pierwszego wpisu wyniku zamiast zakładać, że brzmi COUNT
        String countKeyName = result.get(0).entrySet().iterator().next().getKey();
        // The count is converted through its string form so any numeric type the driver returns
        // works; for example, a BigDecimal 0 becomes "0" and then 0L, meaning empty.
        return Long.valueOf(result.get(0).get(countKeyName).toString()) == 0;
    }

    // remove unused

    private static void removeUnusedColumns(DatabaseUpdateDetails details, List<String> variableIds, Session session) {
        // Each unused column is dropped immediately, and its history row is saved before the next
        // one. The shared details object is mutated per column, which is acceptable because the
        // history entry copies its values synchronously.
        String processTableName = XpdlTools.getTableName(details.getProcessDefId());
        XpdlTools.getUnusedColumns(details, variableIds, session)
                .entrySet()
                .forEach(entry -> {
                    var variableId = entry.getKey();
                    var variableClass = entry.getValue();
                    // set for history
                    details.setVariableId(variableId);
                    details.setVariableClass(variableClass);
                    XpdlTools.dropColumn(processTableName, variableId, session);
                    XpdlTools.saveChangeColumnToHistory(details, ChangeType.REMOVE, session);
                    log.info("Removed column {} in table {}", variableId, processTableName);
                });
    }

    // A column counts as unused when its name matches no data field id, ignoring case, and is
    // neither id nor processId. For fields [amount] and columns ID, PROCESSID, AMOUNT and OLDNOTE,
    // only OLDNOTE is returned. Each name is mapped to its JDBC class read before the drop so the
    // history can record it.
    private static Map<String, String> getUnusedColumns(DatabaseUpdateDetails details, List<String> variableIds, Session session) {
        String workflowProcessTableName = getTableName(details.getProcessDefId());
        return XpdlTools.getAllColumnNames(workflowProcessTableName, session)
                .stream()
                .filter(columnName -> !containsIngoreCase(variableIds, columnName)
                        && !columnName.equalsIgnoreCase("id")
                        && !columnName.equalsIgnoreCase("processId")
                )
                .collect(Collectors.toMap(
                        variableId -> variableId,
                        variableId -> XpdlTools.getColumnClassName(workflowProcessTableName, variableId, session))
                );
    }

    private static boolean containsIngoreCase(Collection<String> collection, String text) {
        // Compares ignoring case so that column names reported by metadata match data field ids
        // whatever case the database reports them in.
        return collection.stream().filter(item -> item.equalsIgnoreCase(text)).findFirst().isPresent();
    }

    // A queued column change. For REMOVE and RENAME the query is the full statement, while for ADD
    // it is only the " name type" fragment. renamedColumn and renamedColumnClass are set only for
    // RENAME, holding the generated name and the column's previous class.
    record UpdateDtoForNow(String query, DatabaseUpdateDetails details, ChangeType changeType,
                           String renamedColumn, String renamedColumnClass) {
        /**
         * Shorthand for changes without rename information, leaving both rename fields null.
         */
        UpdateDtoForNow(String query, DatabaseUpdateDetails details, ChangeType changeType) {
            this(query, details, changeType, null, null);
        }
    }
}
