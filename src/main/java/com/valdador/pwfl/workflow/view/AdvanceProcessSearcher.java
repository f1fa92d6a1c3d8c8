/*
 * Builds a SQL search over workflow process instances from an array of search-form entries, runs
 * it, and turns each row into an AdvanceSearchResult that holds display values and action links.
 * The one public method reads the entries by fixed array position. Each position adds to a select
 * list, a from list, a join clause, a filter clause and a map of column aliases to Hibernate
 * types. It then assembles a count query, which is added to vQuery before the onlyCount exit, and
 * a data query with subflow UNION parts, a filter on the newest activity status, and an ORDER BY.
 * It opens a Shark user transaction at the start, commits it after the result rows are built,
 * rolls it back on any exception, and releases it in every case. The private helpers check that a
 * subflow defines every searched variable, that a sort column is selected, that a sort direction
 * is valid, and they normalise numeric text.
 */
package com.valdador.pwfl.workflow.view;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.talrarex.util.FreeDaysHelper;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.variable.format.DisplayValueBuilder;
import com.valdador.pwfl.workflow.view.action.AbortActivityAction;
import com.valdador.pwfl.workflow.view.action.AbortProcessAction;
import com.valdador.pwfl.workflow.view.action.DeleteProcessAction;
import com.valdador.pwfl.workflow.view.action.OpenActivityAction;
import com.valdador.pwfl.workflow.view.action.ResumeActivityAction;
import com.valdador.pwfl.workflow.view.action.ShowActivityDetailsAction;
import com.valdador.pwfl.workflow.view.action.ShowProcessHistoryAction;
import com.valdador.pwfl.workflow.view.action.SuspendActivityAction;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Implementation;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class AdvanceProcessSearcher {
    private static final Logger log = LoggerFactory.getLogger(AdvanceProcessSearcher.class);

    /**
     * Looked up once from the Spring context during class initialisation. It is used only when
     * formatting Double values and AMOUNT or FLOAT subtype values into display text.
     */
    private static DisplayValueBuilder displayValueBuilder = SpringContext.getBean(DisplayValueBuilder.class);
    /**
     * Its get(id) result is put into the key parameter of the history and details links, and into
     * the details and history actions.
     */
    private static ShaKey processKey = SpringContext.getBean(ShaKey.class);

    /**
     * Entry positions decide the role of each entry. Indexes 0 to 8 are process columns, 9 to 14
     * are task columns, 15 and 16 are the on/off flags for active-task mode and logged-user mode,
     * 17 is the process definition id, 18 is the deadline exception name, and indexes above 19 are
     * process variables. The method returns an empty list when checkRights leaves no viewable
     * definitions. It returns null after onlyCount, after onlyQuery, or on any exception, and
     * otherwise returns one result per row of the page selected by offset and limit.
     */
    public static ArrayList<AdvanceSearchResult> search(AdvanceVariableForm[] searchVariable, String sUserName, int limit, int offset, int iSortOrderType,
                                                        String sSortColumnName, Vector vQuery, boolean checkRights, boolean isExport, boolean onlyCount, boolean onlyQuery,
                                                        boolean bSortResults, Long viewId) {
        log.trace("********************* AdavanceProcessSearch *********************");
        UserTransaction ut = null;
        // Put into every link URL as viewId. A null viewId yields an empty parameter value, not
        // the text "null".
        String textViewId = viewId != null ? viewId.toString() : "";

        try {
            // The transaction is created before any other work so that the catch and finally
            // blocks can roll it back and release it, whichever later step fails.
            ut = Shark.getInstance().createUserTransaction();
            I18N oMessage = new I18N(LocaleContextHolder.getLocale());
            // Start time for the duration logged just before the method returns its results.
            Date dtStart = new Date();

            // Deklaracja zmiennych
            Map<String, Type> scalars = new HashMap<>();
            // Holds the names of the variables searched at indexes above 19. A subflow gets a
            // UNION part only if its definition has a data field for every name in this list.
            List<String> usedProcessVariables = new ArrayList<>();
            // The select list always starts with these two aliases, and the result loop reads
            // procid and procDefId from every row. Every later fragment is added with separators,
            // so this must stay non-empty.
            String selectStatement = " processes.id as procid, processdefinitions.processdefinitionid as procDefId ";
            // Each selected alias must be registered here with its type. SimpleQuery uses the map
            // to read the columns, and isSelectedColumn uses it to decide whether a name may
            // appear in ORDER BY.
            scalars.put("procid", StandardBasicTypes.STRING);
            scalars.put("procDefId", StandardBasicTypes.STRING);
            // A database-specific table hint that is appended after every table name added to the
            // from list.
            String nolock = NativeDatabase.getImplementation().getNolock();

            // The from list uses comma-separated tables. Each table added later adds its join
            // condition to whereStatment, and its filters go to whereStatment2.
            String fromStatement = " processes " + nolock + " ,processdefinitions " + nolock;
            // whereStatment holds join conditions and starts non-empty. whereStatment2 holds the
            // filters. The code appends them directly after each other, so each filter fragment
            // built here starts with " and ".
            String whereStatment = " processes.processdefinition =  processdefinitions." + NativeDatabase.getSharkObjectIdColumnName() + " ";
            String whereStatment2 = "";
            String sQuery = "";
            // Set at index 17. The subflow step later swaps every occurrence of this text in the
            // finished query for each subflow's definition id.
            String sProcessDefId = "";
            // Name of the per-definition table that holds the process variables. It is set at
            // index 17 and prefixes the variable columns selected at indexes above 19.
            String sIdxProcessTable = "";
            // These flags make sure each table join and each shared column is added once, although
            // several entry positions can ask for the same table.
            boolean bProcessTableUse = false;
            boolean bTaskTableUse = false;
            boolean bVariableTableUse = false;
            // Becomes true when entry 16 is "on". The taskUser filter is then forced to the
            // current user name.
            boolean bLoggedUser = false;
            // Becomes true when entry 15 is "on". It switches task-user filtering to the
            // assignments table and changes how links are built for each row.
            boolean bAcitiveTask = false;
            // Ensures that the translation table and its language filter are joined only once,
            // even when both procName and procDescr are searched.
            boolean localeSet = false;
            boolean taskFinishIncluded = false;
            boolean processFinishIncluded = false;
            boolean deadlineIncluded = false;
            boolean deadlineTaskStateIncluded = false;
            String locale = LocaleContextHolder.getLocale().getLanguage();
            // Holds the non-null entries in array order. It is sorted before the ORDER BY is
            // built, and that sorted order also sets the order of the variables in each result.
            ArrayList alVariableList = new ArrayList();
            HashMap<String, String> hmProcessVariables = new HashMap<>();
            HashMap<String, String> hmTaskVariables = new HashMap<>();
            // Maps a variable name to its SUBTYPE extended attribute. The result loop uses it to
            // choose the display type and the formatting.
            HashMap<String, String> hmSubTypeVariables = new HashMap<>();
            // Maps a variable name to its EXTYPE extended attribute. A value of USERNAME makes the
            // result show the user's full name.
            HashMap<String, String> hmExTypeVariables = new HashMap<>();
            // Maps a name to its basic XPDL type, or to "date" for the built-in start and finish
            // columns. It is used when the variable has no subtype.
            HashMap<String, String> hmTypeVariables = new HashMap<>();
            // Ids of the subflow processes called by activities of the definition chosen at index
            // 17. Each one may get its own UNION part.
            Vector<String> vSubProcesses = new Vector<>();

            // allow search for processType

            hmProcessVariables.put("processType", "processdefinitions.processdefinitionid");
            // Maps the form field names for process columns to the SQL column that each one
            // selects and filters.
            hmProcessVariables.put("procName", "pm_process_translation.name");
            hmProcessVariables.put("procDescr", "processes.description");
            hmProcessVariables.put("procInitiator", "processes.resourcerequesterid");
            hmProcessVariables.put("procStateSelect", "processstates.name");
            hmProcessVariables.put("procStart", "processes.created");
            hmProcessVariables.put("procFinish", "processes.laststatetime");

            // Maps the form field names for task columns to the activities and activitystates
            // columns.
            hmTaskVariables.put("taskName", "activities.name");
            hmTaskVariables.put("taskStateSelect", "activitystates.name");
            hmTaskVariables.put("taskUser", "activities.resourceid");
            hmTaskVariables.put("taskStart", "activities.activated");
            hmTaskVariables.put("taskFinish", "activities.laststatetime");

            // The user's own rights and one rights map per group. Authorization.checkRight is
            // given both, here and again when the per-row delete right is checked.
            Map<String, Right> userRights = null;
            List<Map<String, Right>> userGroupRights = new ArrayList<Map<String, Right>>();

            Connection connection = null;
            try {
                // The connection is used only for the rights lookup, and the finally block closes
                // it before any query is built.
                connection = DBUtils.connectToDB();
                userRights = Authorization.getResourceRights(connection, sUserName, false);
                List<String> groups = Authorization.GetGroups(connection, sUserName);

                for (String group : groups) {
                    userGroupRights.add(Authorization.getResourceRights(connection, group, true));
                }
            } finally {
                DBUtils.closeConnection(connection);
            }
            final StringBuilder accessibleProcesses = new StringBuilder();

            // Collects every process definition id that the user may view as a quoted list with a
            // trailing comma. For example, viewable ids A and B give 'A','B', and the trailing
            // comma is cut off before the list is used in IN.
            if (true == checkRights) {
                Map<PackageDetailsKey, List<ProcessDetails>> processesDefIdsMap = XpdlPackageManager.getInstance().getAllWorkflowProcessesDefIds();
                Set<String> processesDefIds = new HashSet<>();
                // All process definition ids from every package go into a Set, so an id that
                // appears in more than one package is checked only once.
                processesDefIdsMap.values().forEach(processesForPackage -> processesForPackage.forEach(processInPackage -> processesDefIds.add(processInPackage.getProcessDefinitionId())));

                for (String processDefId : processesDefIds) {
                    String rightLevel = RightTreeBuilder.builder().system().workflow().processes().view().custom(processDefId).build();
                    // Any result above -1 counts as the view right. The same call with the delete
                    // right is used later for row actions, where only 0 enables them.
                    if (-1 < Authorization.checkRight(rightLevel, userRights, userGroupRights)) {
                        accessibleProcesses.append("'");
                        accessibleProcesses.append(processDefId);
                        accessibleProcesses.append("',");
                    }
                }

                // Returning early avoids an empty IN list and keeps the later deleteCharAt from
                // running on an empty builder. The finally block still releases the transaction.
                if (accessibleProcesses.length() == 0) {
                    return new ArrayList<AdvanceSearchResult>();
                }

            }

            // Only an exact 0 on the System right counts as admin. That flag adds the abort,
            // suspend and resume links on task rows.
            boolean bAdmin = Authorization.checkRight("System", userRights, userGroupRights) == 0;


            // 1 Skladnia zapytania
            searchVariable = AdvanceSearchVariableTable.withoutExtras(searchVariable);

            // Entries 15 and 16 are read without a null check, so the array returned by
            // withoutExtras must hold non-null entries at both positions. Only a case-insensitive
            // "on" turns a flag on.
            String sTaskActive = searchVariable[15].getValue();

            if (sTaskActive != null) {
                if (sTaskActive.compareToIgnoreCase("on") == 0) {
                    bAcitiveTask = true;
                }
            }
            sTaskActive = searchVariable[16].getValue();

            if (sTaskActive != null) {
                if (sTaskActive.compareToIgnoreCase("on") == 0) {
                    bLoggedUser = true;
                }
            }


            // Each index adds to the query as soon as it is reached. Later positions depend on
            // earlier ones: variables above 19 use the table and definition id set at 17, and
            // processDeadline uses the state entry at 4.
            for (int i = 0; i < searchVariable.length; i++) {
                if (searchVariable[i] != null) {
                    alVariableList.add(searchVariable[i]);
                    String sName = searchVariable[i].getName();
                    // Both values are sanitized before any of them is added to SQL text. The flag
                    // values at 15 and 16 were read raw, but they are only compared with "on".
                    String sValue = DBUtils.sanitizeStringInputForSQLInjection(searchVariable[i].getValue());
                    String sValue2 = DBUtils.sanitizeStringInputForSQLInjection(searchVariable[i].getValue2());
                    String sActive = searchVariable[i].getActive();
                    // The return value is discarded. Sort types are read again from the sorted
                    // list when the ORDER BY is built.
                    searchVariable[i].getSortType();
                    String sUpperCase = searchVariable[i].getUpperCase();
                    SearchMode searchMode;
                    // How the mode is chosen: a blank mode with a non-blank second value gives
                    // RANGE, a blank mode without one gives SINGLE, and any other text is parsed
                    // by SearchMode.getEnum. For example, "10" and "20" with no mode give RANGE.
                    if (StringUtils.isBlank(searchVariable[i].getSearchMode()) && StringUtils.isNotBlank(sValue2)) {
                        searchMode = SearchMode.RANGE;
                    } else if (StringUtils.isBlank(searchVariable[i].getSearchMode())) {
                        searchMode = SearchMode.SINGLE;
                    } else {
                        searchMode = SearchMode.getEnum(searchVariable[i].getSearchMode());
                    }
                    boolean bUpperCase = false;
                    if ("on".equalsIgnoreCase(sUpperCase)) {
                        bUpperCase = true;
                    }
                    // An entry adds to the query only when its column is shown ("on") or when at
                    // least one of its values is non-empty. Other entries add nothing.
                    if ("on".equalsIgnoreCase(sActive) || StringUtils.isNotEmpty(sValue) || StringUtils.isNotEmpty(sValue2)) {

                        // A comma is added before the next fragment unless the select list already
                        // ends with one. Indexes 5, 15 and 16 are skipped because they add no
                        // column of their own in this pass.
                        if (i != 5 && i != 15 && i != 16) {
                            if (selectStatement.compareToIgnoreCase("") != 0) {
                                String sTemp = selectStatement.trim();

                                if (!sTemp.endsWith(",")) {
                                    selectStatement += " , ";
                                }

                            }

                        }

                        // Any process-column entry first makes sure processstates is joined and
                        // its name is selected as procTempState. The result loop needs that alias
                        // for the procFinish date and for the abort-process link.
                        if (i <= 8) { // parametry procesu
                            if (!bProcessTableUse) {
                                // Index 17 can add procTempState before this point, so the alias
                                // is checked by text to avoid selecting it twice.
                                if (!selectStatement.contains("procTempState")) {
                                    selectStatement += " processstates.name as procTempState, ";
                                    scalars.put("procTempState", StandardBasicTypes.STRING);
                                }
                                fromStatement += ", processstates " + nolock;
                                // wybranie pelnych nazw etapow procesu
                                whereStatment += " and processes.state = processstates." + NativeDatabase.getSharkObjectIdColumnName() + " ";
                                bProcessTableUse = true;
                            }

                            if (i != 5) {
                                // Start and finish times are selected as LONG values. Both bounds
                                // go through setValuesForDefaults with the user name before the
                                // two-value date filter is built.
                                if (sName.compareToIgnoreCase("procStart") == 0 || sName.compareToIgnoreCase("procFinish") == 0) {
                                    hmTypeVariables.put(sName, "date");
                                    selectStatement += hmProcessVariables.get(sName) + " as " + sName;
                                    scalars.put(sName, StandardBasicTypes.LONG);

                                    sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
                                    sValue2 = CoreTools.setValuesForDefaults(sValue2, sUserName);

                                    whereStatment2 = DBUtils.creatWhere2ValuesStatement(whereStatment2, hmProcessVariables.get(sName), sValue, sValue2);

                                    // Records that procFinish is selected. The processDeadline
                                    // branch then skips adding it again, but only if the
                                    // procFinish entry comes earlier in the array.
                                    if (sName.compareToIgnoreCase("procFinish") == 0) {
                                        processFinishIncluded = true;
                                    }
                                } else if (sName.compareToIgnoreCase("processDeadline") == 0) {
                                    // The process state and the finish time are selected because
                                    // the result loop needs them to pick the closing deadline
                                    // figure and the reference time for finished processes.
                                    selectStatement += " processes.state as deadlineprocstate, ";
                                    scalars.put("deadlineprocstate", StandardBasicTypes.LONG);

                                    if (!processFinishIncluded) {
                                        selectStatement += hmProcessVariables.get("procFinish") + " as procFinish, ";
                                        scalars.put("procFinish", StandardBasicTypes.LONG);
                                    }

                                    // The state filter entry at index 4 chooses the deadline
                                    // expression. A value starting with "open" uses the current
                                    // time minus limittime, one starting with "closed" uses
                                    // laststatetime minus limittime, and anything else selects
                                    // both, with the second one under the _close alias.
                                    String sStateValue = searchVariable[4].getValue();

                                    if (sStateValue != null && sStateValue.startsWith("open")) {
                                        selectStatement += " " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-processes.limittime as " + sName;
                                        scalars.put(sName, StandardBasicTypes.LONG);

                                        whereStatment2 = DBUtils.creatWhere2DeadlineValuesStatement(whereStatment2, NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-processes.limittime", sValue, sValue2);
                                    } else if (sStateValue != null && sStateValue.startsWith("closed")) {
                                        selectStatement += " processes.laststatetime-processes.limittime  as " + sName;
                                        scalars.put(sName, StandardBasicTypes.LONG);

                                        whereStatment2 = DBUtils.creatWhere2DeadlineValuesStatement(whereStatment2, "processes.laststatetime-processes.limittime", sValue, sValue2);
                                    } else {
                                        selectStatement += " " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-processes.limittime as " + sName + " ";
                                        scalars.put(sName, StandardBasicTypes.LONG);
                                        selectStatement += ", processes.laststatetime-processes.limittime  as " + sName + "_close";
                                        scalars.put(sName + "_close", StandardBasicTypes.LONG);

                                        // With no state filter, each bound checks the expression
                                        // that fits the row's state: current time minus limit
                                        // below state 1000006, and laststatetime minus limit from
                                        // 1000006 up. For example, sValue 0 keeps rows whose
                                        // fitting difference is above 0.
                                        if (sValue != null && sValue.compareToIgnoreCase("") != 0) {
                                            whereStatment2 += " and (( " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-processes.limittime > " + sValue + "  AND  processes.state < 1000006 ) OR ( processes.laststatetime-processes.limittime > " + sValue + "  AND  processes.state >= 1000006 ))";
                                        }
                                        if (sValue2 != null && sValue2.compareToIgnoreCase("") != 0) {
                                            whereStatment2 += " and (( " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-processes.limittime < " + sValue2 + "  AND  processes.state < 1000006 ) OR ( processes.laststatetime-processes.limittime < " + sValue2 + "  AND  processes.state >= 1000006 ))";
                                        }

                                    }


                                } else {
                                    // Name and description come from the translation table. It is
                                    // joined once, only for the current locale's language, so rows
                                    // with no translation in that language do not match.
                                    if (sName.equalsIgnoreCase("procName") || sName.equalsIgnoreCase("procDescr")) {
                                        selectStatement += hmProcessVariables.get(sName) + " as " + sName;
                                        scalars.put(sName, StandardBasicTypes.STRING);

                                        if (!localeSet) {
                                            fromStatement += ", pm_process_translation " + nolock;
                                            whereStatment2 += " and pm_process_translation.processid=processes.id";
                                            whereStatment2 += " and pm_process_translation.language='" + locale + "' ";
                                            localeSet = true;
                                        }

                                        // The rule for string filters, also used for the task,
                                        // deadline and variable columns: RANGE mode, or two
                                        // non-blank values with any mode except SINGLE, gives a
                                        // two-value condition. Otherwise a non-blank first value
                                        // gives a single condition. For example, SINGLE with "a"
                                        // and "b" filters on "a" only.
                                        if (searchMode.equals(SearchMode.RANGE) || (StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2) && !searchMode.equals(SearchMode.SINGLE))) {
                                            whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2, hmProcessVariables.get(sName), sValue, sValue2);
                                        } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                            whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, hmProcessVariables.get(sName), sValue, bUpperCase, true);
                                        }

                                    } else {
                                        // The state filter text is built by its own DBUtils helper
                                        // and appended directly, instead of being passed through
                                        // the shared builder.
                                        if (sName.equalsIgnoreCase("procStateSelect")) {

                                            selectStatement += hmProcessVariables.get(sName) + " as " + sName;
                                            scalars.put(sName, StandardBasicTypes.STRING);
                                            whereStatment2 += DBUtils.createProcessStateWhereStatement(hmProcessVariables.get(sName), sValue);
                                        } else {
                                            // Only the initiator goes through the default-value
                                            // substitution here. Process name and description
                                            // values are used as entered.
                                            if (sName.equalsIgnoreCase("procInitiator")) {
                                                sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
                                            }

                                            selectStatement += hmProcessVariables.get(sName) + " as " + sName;
                                            scalars.put(sName, StandardBasicTypes.STRING);

                                            if (searchMode.equals(SearchMode.RANGE) || (StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2) && !searchMode.equals(SearchMode.SINGLE))) {
                                                whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2, hmProcessVariables.get(sName), sValue, sValue2);
                                            } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                                whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, hmProcessVariables.get(sName), sValue, bUpperCase, true);
                                            }
                                        }

                                    }

                                }
                            }

                        } else if (i < 15) { //parametry zadania
                            // The first task entry joins activities and activitystates. It also
                            // selects the activity id, definition id, state and resource id that
                            // the result loop needs for every task row, whether or not they are
                            // shown.
                            if (!bTaskTableUse) {
                                selectStatement += " activities.id as activityid, activities.activitydefinitionid as activitydefinitionid, activities.state as taskState , activities.resourceid as taskTempUser,";
                                scalars.put("activityid", StandardBasicTypes.STRING);
                                scalars.put("activitydefinitionid", StandardBasicTypes.STRING);
                                scalars.put("taskState", StandardBasicTypes.LONG);
                                scalars.put("taskTempUser", StandardBasicTypes.STRING);

                                fromStatement += " ,activities " + nolock + ",activitystates " + nolock;
                                // whereStatment already holds the process join, so the separator
                                // is always added here. The check keeps the fragment well formed
                                // if that starting clause changes.
                                if (whereStatment.compareToIgnoreCase("") != 0) {
                                    whereStatment += " and ";
                                }
                                whereStatment += " activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state and processes.id = activities.processid ";
                                bTaskTableUse = true;
                            }
                            // Task start and finish follow the same LONG selection and date-bound
                            // handling as the process dates.
                            if (sName.compareToIgnoreCase("taskStart") == 0 || sName.compareToIgnoreCase("taskFinish") == 0) {
                                hmTypeVariables.put(sName, "date");
                                selectStatement += hmTaskVariables.get(sName) + " as " + sName;
                                scalars.put(sName, StandardBasicTypes.LONG);

                                sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
                                sValue2 = CoreTools.setValuesForDefaults(sValue2, sUserName);

                                whereStatment2 = DBUtils.creatWhere2ValuesStatement(whereStatment2, hmTaskVariables.get(sName), sValue, sValue2);

                                if (sName.compareToIgnoreCase("taskFinish") == 0) {
                                    taskFinishIncluded = true;

                                    // If the task state column (entry 10) is not shown, it is
                                    // still selected. The result loop needs taskStateSelect to
                                    // decide whether to show the finish date or "n/a".
                                    if (!"on".equals(searchVariable[10].getActive())) {
                                        //musimy dorzucic zmienna o stanie kluzwczego zadania do select,
                                        // poniewaz ja wykorzystujemy do prezentacji
                                        selectStatement += ", " + hmTaskVariables.get("taskStateSelect") + " as taskStateSelect ";
                                        scalars.put("taskStateSelect", StandardBasicTypes.STRING);
                                    }
                                }

                            } else if (sName.equalsIgnoreCase("taskDeadline")) {
                                // The deadline needs the task state, the finish time and a join to
                                // deadlines. Each one is guarded by a flag because entry 18 adds
                                // the same items.
                                if (!deadlineTaskStateIncluded) {
                                    selectStatement += " activities.state as deadlinetaskstate, ";
                                    scalars.put("deadlinetaskstate", StandardBasicTypes.LONG);
                                    deadlineTaskStateIncluded = true;
                                }

                                if (!taskFinishIncluded) {
                                    selectStatement += hmTaskVariables.get("taskFinish") + " as taskFinish, ";
                                    scalars.put("taskFinish", StandardBasicTypes.LONG);
                                    taskFinishIncluded = true;
                                }

                                // This join gives one row for each deadline of an activity, so an
                                // activity with several deadlines can appear more than once.
                                if (!deadlineIncluded) {
                                    fromStatement += " , deadlines " + nolock;
                                    whereStatment += " and deadlines.activity = activities." + NativeDatabase.getSharkObjectIdColumnName() + " ";
                                    deadlineIncluded = true;
                                }

                                String timeQuery = "";
                                String sStateValue = searchVariable[10].getValue();

                                // Active-task mode also forces the open-deadline expression,
                                // whatever the state filter says.
                                if ((sStateValue != null && sStateValue.startsWith("open")) || bAcitiveTask) {
                                    selectStatement += " " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-deadlines.timelimit as " + sName;
                                    scalars.put(sName, StandardBasicTypes.LONG);

                                    timeQuery = NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-deadlines.timelimit";
                                } else if (sStateValue != null && sStateValue.startsWith("closed")) {
                                    selectStatement += " activities.laststatetime-deadlines.timelimit  as " + sName;
                                    scalars.put(sName, StandardBasicTypes.LONG);

                                    timeQuery = "activities.laststatetime-deadlines.timelimit";
                                } else {
                                    selectStatement += " " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-deadlines.timelimit as " + sName + " ";
                                    scalars.put(sName, StandardBasicTypes.LONG);
                                    selectStatement += ", activities.laststatetime-deadlines.timelimit  as " + sName + "_close";
                                    scalars.put(sName + "_close", StandardBasicTypes.LONG);

                                    timeQuery = NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-deadlines.timelimit";
                                }

                                // Only one expression filters the deadline. In the mixed case the
                                // current-time expression is used, even though both figures are
                                // selected.
                                whereStatment2 = DBUtils.creatWhere2DeadlineValuesStatement(whereStatment2, timeQuery, sValue, sValue2);
                            } else {
                                // In logged-user mode the taskUser value is replaced with the
                                // current user name before any filter is built.
                                if (i == 11 && bLoggedUser) {
                                    sValue = sUserName;
                                }

                                // In active-task mode the taskUser entry is left out of this pass
                                // because the assignments-table step after the loop filters it.
                                if (!bAcitiveTask || i != 11) {
                                    // Unlike the other branches, these task columns are selected
                                    // only when their entry is "on". Values alone add only a
                                    // filter.
                                    if ("on".equals(sActive)) {
                                        selectStatement += hmTaskVariables.get(sName) + " as " + sName;
                                        scalars.put(sName, StandardBasicTypes.STRING);
                                    }

                                    if (sName.equalsIgnoreCase("taskUser")) {
                                        sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
                                    }

                                    // The task state has its own DBUtils builder, and its text is
                                    // appended directly. All other task columns follow the shared
                                    // string rule.
                                    if ("taskStateSelect".equals(sName)) {
                                        whereStatment2 += DBUtils.createTaskStateWhereStatement(hmTaskVariables.get(sName), sValue);
                                    } else if (searchMode.equals(SearchMode.RANGE) || (StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2) && !searchMode.equals(SearchMode.SINGLE))) {
                                        whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2, hmTaskVariables.get(sName), sValue, sValue2);
                                    } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                        whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, hmTaskVariables.get(sName), sValue, bUpperCase, true);
                                    }
                                }
                            }
                        } else if (i == 17) { //Proces
                            // Index 17 picks one process definition. It joins processstates if
                            // needed and joins that definition's variable table by process id.
                            if (!bProcessTableUse) {
                                fromStatement += ", processstates " + nolock;
                                //wybranie  nazw etapow procesu
                                if (whereStatment.compareToIgnoreCase("") != 0) {
                                    whereStatment += " and ";
                                }
                                whereStatment += " processes.state = processstates." + NativeDatabase.getSharkObjectIdColumnName() + " ";
                                bProcessTableUse = true;
                            }

                            // The table name is derived from the entered definition id. The
                            // definition id is kept for the variable lookups and for the subflow
                            // text substitution.
                            sIdxProcessTable = DBUtils.getProcessTypesTable(sValue);
                            sProcessDefId = sValue;

                            fromStatement += " , " + sIdxProcessTable + " " + nolock;

                            if (!selectStatement.contains("procTempState")) {
                                selectStatement += " processstates.name as procTempState, ";
                                scalars.put("procTempState", StandardBasicTypes.STRING);
                            }
                            // Removes every trailing comma. The next entry can then add exactly
                            // one separator at the comma check, and the final trim removes only
                            // one.
                            while (selectStatement.trim().endsWith(",")) {
                                selectStatement = selectStatement.substring(0, selectStatement.length() - 1);
                            }
                            whereStatment += " and " + sIdxProcessTable + ".processId = processes.id ";
                            // The definition filter uses the shared single-value builder with the
                            // entry's upper-case flag.
                            whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, "processdefinitions.processdefinitionid", sValue, bUpperCase, true);

                            WorkflowProcess wp1 = SharkFunctions.getWorkflowProcessByDefId(sProcessDefId);
                            Activities activities = wp1.getActivities();

                            // Only the direct activities of the chosen definition are checked.
                            // Subflows nested inside a subflow are not collected.
                            for (int p = 0; p < activities.size(); p++) {
                                Activity act = (Activity) activities.get(p);
                                int iType = act.getActivityType();
                                String sId = act.getId();

                                // Each subflow id is kept in the order found. That order becomes
                                // the <nr> label of each subflow's part in the count query.
                                if (iType == 3) {  // subflow
                                    Implementation implementtion = act.getActivityTypes().getImplementation();
                                    String subflowId = implementtion.getImplementationTypes().getSubFlow().getId();
                                    log.info("id = " + sId + " is a subflow with process id = " + subflowId);
                                    vSubProcesses.add(subflowId);
                                }
                            }

                        } else if (i == 18) { //Zadanie
                            // Index 18 filters on the deadline exception name. It needs the task
                            // tables, the task state, the finish time and the deadlines join, and
                            // adds each only if it is missing.
                            if (!bTaskTableUse) {
                                selectStatement += " activities.id as activityid, activities.activitydefinitionid as activitydefinitionid, activities.state as taskState , activities.resourceid as taskTempUser,";
                                scalars.put("activityid", StandardBasicTypes.STRING);
                                scalars.put("activitydefinitionid", StandardBasicTypes.STRING);
                                scalars.put("taskState", StandardBasicTypes.LONG);
                                scalars.put("taskTempUser", StandardBasicTypes.STRING);

                                fromStatement += " ,activities " + nolock + ",activitystates " + nolock;
                                if (whereStatment.compareToIgnoreCase("") != 0) {
                                    whereStatment += " and ";
                                }
                                whereStatment += " activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state and processes.id = activities.processid ";
                                bTaskTableUse = true;
                            }

                            if (!deadlineTaskStateIncluded) {
                                selectStatement += " activities.state as deadlinetaskstate, ";
                                scalars.put("deadlinetaskstate", StandardBasicTypes.LONG);
                                deadlineTaskStateIncluded = true;
                            }

                            if (!taskFinishIncluded) {
                                selectStatement += hmTaskVariables.get("taskFinish") + " as taskFinish, ";
                                scalars.put("taskFinish", StandardBasicTypes.LONG);
                                taskFinishIncluded = true;
                            }

                            if (!deadlineIncluded) {
                                fromStatement += " , deadlines " + nolock;
                                whereStatment += " and deadlines.activity = activities." + NativeDatabase.getSharkObjectIdColumnName() + " ";
                                deadlineIncluded = true;
                            }

                            // The exception name follows the shared string filter rule and is
                            // always selected under the entry's name.
                            if (searchMode.equals(SearchMode.RANGE) || (StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2) && !searchMode.equals(SearchMode.SINGLE))) {
                                whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2, "deadlines.exceptionname", sValue, sValue2);
                            } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, "deadlines.exceptionname", sValue, bUpperCase, true);
                            }

                            selectStatement += " deadlines.exceptionname as " + sName + " ";
                            scalars.put(sName, StandardBasicTypes.STRING);
                        } else if (i > 19) { // parametry zmienne procesowe
                            // Here any non-null active value selects the column, not only "on".
                            // The column comes from the per-definition table set at index 17.
                            if (sActive != null) {
                                selectStatement += sIdxProcessTable + "." + sName;
                            }

                            // Every variable that reaches this branch is recorded, whether or not
                            // its definition is found. The subflow check therefore requires all of
                            // them.
                            usedProcessVariables.add(sName);

                            // The definition set at index 17 is looked up again for each variable.
                            // Without a data field of that name no filter is added, although the
                            // column may already have been selected.
                            WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(sProcessDefId);
                            DataField dataField = wp.getDataField(sName);

                            if (dataField != null) {
                                DataType dtType = dataField.getDataType();

                                if (dtType != null) {
                                    boolean isCastQuery = false;
                                    String sType = dtType.getDataTypes().getBasicType().getType().toString();
                                    String sSubType = "";

                                    ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
                                    boolean isNumericType = false;
                                    // Native INTEGER and FLOAT variables never use upper-case
                                    // matching, and isNumericType later chooses the numeric filter
                                    // path.
                                    if ("INTEGER".equals(sType) || "FLOAT".equals(sType)) {
                                        isNumericType = true;
                                        bUpperCase = false;
                                    }
                                    hmTypeVariables.put(sName, sType);

                                    // A STRING variable with an INTEGER or FLOAT subtype is
                                    // searched as that number type, with a cast query, but only
                                    // when a value is entered. Its subtype is then stored as null.
                                    // With no value it keeps its subtype and is treated as a
                                    // string.
                                    if (variableExtendedAttributes.containsElement("SUBTYPE")) {
                                        ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
                                        sSubType = ea.getVValue();
                                        log.info("SubType: " + sSubType);

                                        if (sType.equals("STRING")) {
                                            if (sSubType.equals("INTEGER") && (StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2))) {
                                                sType = "INTEGER";
                                                sSubType = null;
                                                isCastQuery = true;
                                                bUpperCase = false;
                                            } else if (sSubType.equals("FLOAT") && (StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2))) {
                                                sType = "FLOAT";
                                                sSubType = null;
                                                isCastQuery = true;
                                                bUpperCase = false;
                                            }

                                        }
                                        hmSubTypeVariables.put(sName, sSubType);
                                    }
                                    if (variableExtendedAttributes.containsElement("EXTYPE")) {
                                        ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("EXTYPE");
                                        hmExTypeVariables.put(sName, ea.getVValue());
                                    }

                                    // Default substitution happens after the type decision and
                                    // before any filter, so a substituted value is filtered the
                                    // same way as a typed one.
                                    sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
                                    sValue2 = CoreTools.setValuesForDefaults(sValue2, sUserName);

                                    // For string variables, a DATE subtype uses the date-range
                                    // builder. Any other subtype follows the shared string rule.
                                    if (sType.compareToIgnoreCase("STRING") == 0) {
                                        if (sActive != null) {
                                            //tworzenie select jezeli trzeba
                                            scalars.put(sName, StandardBasicTypes.STRING);
                                        }
                                        //tworzenie where  jezeli trzeba
                                        if (sSubType.compareToIgnoreCase("DATE") == 0) {

                                            // Date filters need at least one bound, and the
                                            // builder gets both raw bounds.
                                            if (StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) {
                                                whereStatment2 = DBUtils.creatWhere2DateValuesStatement(whereStatment2,
                                                        sName, sValue, sValue2);
                                            }
                                        } else {
                                            if (searchMode.equals(SearchMode.RANGE) || (StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2) && !searchMode.equals(SearchMode.SINGLE))) {
                                                whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2, sName, sValue, sValue2);
                                            } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                                whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, sName, sValue, bUpperCase, true);
                                            }
                                        }
                                    } else if (sType.compareToIgnoreCase("DATETIME") == 0) {
                                        // DATETIME values are read as strings but filtered with
                                        // the same date-range builder as DATE-subtype strings.
                                        if (sActive != null) {
                                            //tworzenie select jezeli trzeba
                                            scalars.put(sName, StandardBasicTypes.STRING);
                                        }
                                        if (StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) {
                                            whereStatment2 = DBUtils.creatWhere2DateValuesStatement(whereStatment2, sName, sValue, sValue2);
                                        }
                                    } else if (sType.compareToIgnoreCase("FLOAT") == 0) {
                                        // Both bounds are normalised first, so "1 234,5" becomes
                                        // "1234.5". The cast path is used for cast variables and
                                        // for native numbers outside RANGE mode. Native FLOAT in
                                        // RANGE mode goes to the plain numeric two-value builder.
                                        if (sActive != null) {
                                            scalars.put(sName, StandardBasicTypes.DOUBLE);
                                        }

                                        if (StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) {
                                            sValue = prepareNumericSearchValue(sValue);
                                            sValue2 = prepareNumericSearchValue(sValue2);
                                            if (isCastQuery || (isNumericType && !searchMode.equals(SearchMode.RANGE))) {
                                                if (searchMode.equals(SearchMode.RANGE)) {
                                                    whereStatment2 = DBUtils.creatWhereCasting2DoubleValuesStatement(whereStatment2, sName, sValue, sValue2);
                                                } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2)) {
                                                    whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2, sName, sValue, sValue2);
                                                } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                                    if (isCastQuery) {
                                                        whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, sName, sValue, bUpperCase, true);
                                                    } else {
                                                        whereStatment2 = DBUtils.createWhereStatement(whereStatment2, sName, sValue, bUpperCase, true, true);
                                                    }
                                                }
                                            } else {
                                                whereStatment2 = DBUtils.creatWhere2NumericValuesStatement(whereStatment2, sName, sValue, sValue2);
                                            }
                                        }
                                    } else if (sType.compareToIgnoreCase("INTEGER") == 0) {
                                        // The INTEGER choices match the FLOAT ones: the casting
                                        // builder for RANGE, the two-string builder for two
                                        // values, a single comparison otherwise, and the plain
                                        // numeric builder for native integers in RANGE mode.
                                        if (sActive != null) {
                                            //tworzenie select jezeli trzeba
                                            scalars.put(sName, StandardBasicTypes.LONG);
                                        }
                                        if (StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) {
                                            sValue = prepareNumericSearchValue(sValue);
                                            sValue2 = prepareNumericSearchValue(sValue2);
                                            if (isCastQuery || (isNumericType && !searchMode.equals(SearchMode.RANGE))) {
                                                if (searchMode.equals(SearchMode.RANGE)) {
                                                    whereStatment2 = DBUtils.creatWhereCasting2IntegerValuesStatement(whereStatment2, sName, sValue, sValue2);
                                                } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2)) {
                                                    whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2, sName, sValue, sValue2);
                                                } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                                    if (isCastQuery) {
                                                        whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, sName, sValue, bUpperCase, true);
                                                    } else {
                                                        whereStatment2 = DBUtils.createWhereStatement(whereStatment2, sName, sValue, bUpperCase, true, true);
                                                    }
                                                }
                                            } else {
                                                whereStatment2 = DBUtils.creatWhere2NumericValuesStatement(whereStatment2, sName, sValue, sValue2);
                                            }
                                        }
                                    } else if (sType.compareToIgnoreCase("BOOLEAN") == 0) {
                                        // Booleans are read as strings and filtered by a dedicated
                                        // builder whenever either value is present.
                                        if (sActive != null) {
                                            scalars.put(sName, StandardBasicTypes.STRING);
                                        }
                                        if (StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) {
                                            whereStatment2 = DBUtils.createWhere2BooleanValuesStatement(whereStatment2, sName, sValue, sValue2);
                                        }
                                    } else {
                                        // Any other basic type is read as a string and follows the
                                        // shared string filter rule.
                                        if (sActive != null) {
                                            scalars.put(sName, StandardBasicTypes.STRING);
                                        }

                                        if (searchMode.equals(SearchMode.RANGE) || (StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2) && !searchMode.equals(SearchMode.SINGLE))) {
                                            whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2, sName, sValue, sValue2);
                                        } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                            whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, sName, sValue, bUpperCase, true);
                                        }
                                    }
                                }
                            }

                        }
                    }
                } else {
                    // processing stops at the first missing search variable
                    break;
                }
            }

            // A second pass handles logged-user mode without active-task mode. It adds the task
            // tables if no task entry did, and filters the taskUser column on the current user
            // without upper-case matching.
            if (searchVariable[11] != null) {
                // The return value is discarded; only the name of entry 11 is used below.
                searchVariable[11].getActive();

                if (bLoggedUser && !bAcitiveTask) {
                    String sUserFieldValue = sUserName;
                    String sName = searchVariable[11].getName();

                    if (!bTaskTableUse) {
                        bTaskTableUse = true;
                        String sTemp = selectStatement.trim();

                        if (!sTemp.endsWith(",")) {
                            selectStatement += " , ";
                        }

                        selectStatement += " activities.id as activityid , activities.activitydefinitionid as activitydefinitionid, activities.state as taskState , activities.resourceid as taskTempUser,";
                        scalars.put("activityid", StandardBasicTypes.STRING);
                        scalars.put("activitydefinitionid", StandardBasicTypes.STRING);
                        scalars.put("taskState", StandardBasicTypes.LONG);
                        scalars.put("taskTempUser", StandardBasicTypes.STRING);

                        fromStatement += " ,activities " + nolock + ", activitystates " + nolock;
                        sTemp = whereStatment.trim();

                        if (sTemp.compareTo("") != 0) {
                            whereStatment += " and ";
                        }

                        whereStatment += " processes.id = activities.processid and " +
                                "activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state ";
                    }

                    // The text check avoids selecting taskUser twice when entry 11 already added
                    // it in the main loop.
                    if (!selectStatement.contains(hmTaskVariables.get(sName) + " as " + sName)) {
                        if (!selectStatement.trim().endsWith(",")) {
                            selectStatement += " , ";
                        }

                        selectStatement += hmTaskVariables.get(sName) + " as " + sName;
                        scalars.put(sName, StandardBasicTypes.STRING);
                    }

                    if (sUserFieldValue != null && sUserFieldValue.compareToIgnoreCase("") != 0) {
                        whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, hmTaskVariables.get(sName), sUserFieldValue, false, true);
                    }
                }
            }

            // Active-task mode keeps only activity rows whose state is below 1000004 and joins the
            // assignments table. The assigned resource is selected as taskUser, and the row links
            // are based on it.
            if (bAcitiveTask) {
                if (!bTaskTableUse) {
                    bTaskTableUse = true;
                    String sTemp = selectStatement.trim();

                    if (!sTemp.endsWith(",")) {
                        selectStatement += " , ";
                    }

                    // This path does not select taskTempUser. The result loop reads taskUser
                    // instead whenever active-task mode is on.
                    selectStatement += " activities.id as activityid , activities.activitydefinitionid as activitydefinitionid, activities.state as taskState,  ";
                    scalars.put("activityid", StandardBasicTypes.STRING);
                    scalars.put("activitydefinitionid", StandardBasicTypes.STRING);
                    scalars.put("taskState", StandardBasicTypes.LONG);

                    fromStatement += " ,activities " + nolock + ", activitystates " + nolock;

                    whereStatment += " and processes.id = activities.processid and activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state and activities.state < 1000004";

                } else if (!whereStatment.contains("and activities.state < 1000004")) {
                    // The text check keeps the state condition from being added twice.
                    whereStatment += " and activities.state < 1000004 ";
                }

                String sTemp = selectStatement.trim();

                if (!sTemp.endsWith(",")) {
                    selectStatement += " , ";
                }

                // The assignee always gets the taskUser alias here, even when entry 11 is not
                // shown.
                selectStatement += " assignmentstable.resourceid as taskUser ";
                scalars.put("taskUser", StandardBasicTypes.STRING);

                fromStatement += ", assignmentstable " + nolock;
                whereStatment += " and assignmentstable.activityid = activities.id  ";

                if (bLoggedUser) {
                    String sName = "taskUser";
                    if (sUserName != null && sUserName.compareToIgnoreCase("") != 0) {

                        // With EXACT_SEARCH off, the user name is wrapped in double quotes before
                        // it is passed to the shared builder. With it on, the name is passed as
                        // is. Upper-case matching is off in both cases.
                        if (!SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH)) {

                            whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, "assignmentstable.resourceid", "\"" + sUserName + "\"", false, true);
                        } else {
                            whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, "assignmentstable.resourceid", sUserName, false, true);
                        }
                    }
                } else {
                    // Without logged-user mode, the value of entry 11 filters the assignee, and
                    // upper-case matching follows that entry's own flag.
                    String sValue = searchVariable[11].getValue();
                    String sUpperCase = searchVariable[11].getUpperCase();
                    boolean bUpperCase = false;
                    if ("on".equalsIgnoreCase(sUpperCase)) {
                        bUpperCase = true;
                    }
                    if (StringUtils.isNotEmpty(sValue)) {
                        whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, "assignmentstable.resourceid", sValue, bUpperCase, true);
                    }
                }

            }


            // Only one trailing comma is removed. Fragments that end in a comma must therefore not
            // be followed by another one.
            String sTemp = selectStatement.trim();

            if (sTemp.endsWith(",")) {
                sTemp = sTemp.substring(0, sTemp.length() - 1);
            }

            selectStatement = sTemp;

            // Any query that joins activities also drops activity rows that have a performer set.
            if (fromStatement.contains("activities")) {
                whereStatment += excludeActivitiesStoringSubProcesses();
            }
            // deleteCharAt removes the trailing comma, so 'A','B', becomes 'A','B' inside the IN
            // list.
            if (true == checkRights) {
                //na tym etapie accessibleProcesses nie moze byc puste
                whereStatment += " and processdefinitions.processdefinitionid in (" + accessibleProcesses.deleteCharAt(accessibleProcesses.length() - 1).toString() + ")";
            }
            if (whereStatment.compareToIgnoreCase("") == 0 && whereStatment2.compareToIgnoreCase("") == 0) {
                // The count wraps the distinct select, so duplicate rows from the joins are
                // counted once. The '<nr>' literal labels the parent part and is replaced by the
                // index of each subflow part.
                sQuery = "SELECT '<nr>' as nr, count(*) as count FROM ( SELECT Distinct " + selectStatement + " FROM " + fromStatement + " ) sQ1";
            } else {
                sQuery = "SELECT '<nr>' as nr, count(*) as count FROM ( SELECT Distinct " + selectStatement + " FROM " + fromStatement + "WHERE " + whereStatment + whereStatment2 + " ) sQ1";
            }

            // When activity columns are selected, rows are kept only if they have no status
            // record, or if their newest status record has a type other than 1.
            if (sQuery.contains("activities.id as activityid")) {
                sQuery += " left outer join pm_activity_status pma1 on(sQ1.procid=pma1.process_id and sQ1.activityid=pma1.activity_id)" +
                        " where (pma1.status_is_newest is null or pma1.status_is_newest=";
                sQuery += HibernateUtil.getDialect().toBooleanValueString(true);
                sQuery += ") and (pma1.status_type is null or pma1.status_type<>1)";
            }

            //Entry point for subflow, mostly the same code
            boolean shouldCount = false;
            // The finished parent count query is the template for each subflow part.
            String sSubQuery = sQuery;

            // Subflows are tried in the order they were collected. One that lacks any searched
            // variable is skipped and logged.
            for (int j = 0; j < vSubProcesses.size(); j++) {
                String sSubProc = vSubProcesses.get(j);
                if (shouldAddSubflow(sSubProc, usedProcessVariables)) {
                    // Every occurrence of the parent definition id text is replaced, so the
                    // subflow's own table name and definition filter are used. The index j becomes
                    // that part's label.
                    String sNewSubQuery = sSubQuery.replace(sProcessDefId, sSubProc);
                    sNewSubQuery = sNewSubQuery.replace("<nr>", "" + j);
                    sQuery += " UNION " + sNewSubQuery;
                    shouldCount = true;
                } else {
                    log.warn("subflow with id = " + sSubProc + " does not contain all variables from parent process.");
                }
            }
            //With UNION the counts of all parts are summed up
            if (shouldCount) {
                // With UNION parts, the count query returns one row per part. The sum wrapper
                // turns them into one total.
                sQuery = "select sum(count) as count from ( " + sQuery + " ) subQuery ";
            }
            // vQuery always gets the count query first. With onlyQuery it gets the data query as a
            // second entry.
            vQuery.add(sQuery);
            //For first query we don't do anything more
            if (onlyCount) {
                // This returns before the transaction is committed. The finally block still
                // releases it.
                return null;
            }

            // The data query uses the same select, from and where text as the count query, without
            // the count wrapper.
            if (whereStatment.compareToIgnoreCase("") == 0 && whereStatment2.compareToIgnoreCase("") == 0) {
                sQuery = "SELECT Distinct " + selectStatement + " FROM " + fromStatement;
            } else {
                sQuery = "SELECT Distinct " + selectStatement + " FROM " + fromStatement + "WHERE " + whereStatment + whereStatment2;
            }

            AdvanceVariableListComp avc = new AdvanceVariableListComp();
            // The sort decides both the ORDER BY order of the per-variable sorts and the order of
            // the variables inside each result.
            Collections.sort(alVariableList, avc);

            //Entry point for subflow
            //The query is duplicated for each subflow with the parent process definition id
            //replaced by the subflow id; the parts are joined with UNION.
            //Subflows missing any of the used process variables are skipped.
            sSubQuery = sQuery;
            // The subflow parts are added again in the same way, but this query has no <nr>
            // placeholder to replace.
            for (int j = 0; j < vSubProcesses.size(); j++) {
                String sSubProc = vSubProcesses.get(j);
                if (shouldAddSubflow(sSubProc, usedProcessVariables)) {
                    String sNewSubQuery = sSubQuery.replace(sProcessDefId, sSubProc);
                    sQuery += " UNION " + sNewSubQuery;
                } else {
                    log.warn("subflow with id = " + sSubProc + " does not contain all variables from parent process.");
                }

            }

            // The status filter wraps the whole UNION as v1. The subflow parts therefore get the
            // same rule as the parent.
            if (sQuery.contains("activities.id as activityid")) {
                sQuery = "select v1.* from (" + sQuery + ") v1 left outer join pm_activity_status pma1 on(v1.procid=pma1.process_id and v1.activityid=pma1.activity_id)" +
                        " where (pma1.status_is_newest is null or pma1.status_is_newest=";
                sQuery += HibernateUtil.getDialect().toBooleanValueString(true);
                sQuery += ") and (pma1.status_type is null or pma1.status_type<>1)";

            }

            // 5 Sortowanie
            List<String> basicSort = new ArrayList<>();
            boolean bAddOrder = false;
            // The primary sort is used only if the column is a selected alias, matched without
            // regard to case. iSortOrderType 2 adds ASC, 1 adds DESC, and any other non-zero value
            // adds no direction.
            if (iSortOrderType != 0 && isSelectedColumn(sSortColumnName, scalars)) {
                String sOrderBy = " ORDER BY " + sSortColumnName + " ";

                if (iSortOrderType == 2) {
                    sOrderBy += "ASC ";
                }

                if (iSortOrderType == 1) {
                    sOrderBy += "DESC ";
                }

                sQuery += sOrderBy;
                bAddOrder = true;
                basicSort.add(sSortColumnName);
            }

            List<String> additionalSort = new ArrayList<>();
            // procid is always the first tie-breaker. It is used only when bSortResults is set and
            // it is not already in the ORDER BY.
            additionalSort.add("procid");
            // dodanie pozostalych do sortowania
            for (int i = 0; i < alVariableList.size(); i++) {
                AdvanceVariableForm var = (AdvanceVariableForm) alVariableList.get(i);
                String sName = var.getName();
                String sSortType = var.getSortType();
                String sActive = var.getActive();
                var.getPosition();

                // A variable's own sort needs an ASC or DESC value, a selected column and an "on"
                // entry, and must not already be sorted. For example, primary procName with
                // taskName DESC gives ORDER BY procName ASC , taskName DESC.
                if (sSortType != null
                        && sSortType.compareTo("") != 0
                        && isSortDirection(sSortType) && isSelectedColumn(sName, scalars)
                        && sActive != null && sActive.equals("on") && !basicSort.contains(sName)) {
                    if (!bAddOrder) {
                        sQuery += " ORDER BY ";
                        bAddOrder = true;
                    } else {
                        sQuery += " , ";
                    }

                    sQuery += sName + " " + sSortType + " ";

                    basicSort.add(sName);
                } else if (StringUtils.isNotBlank(sName) && sActive != null && sActive.equals("on")
                        && isSelectedColumn(sName, scalars)) {
                    additionalSort.add(sName);
                }
            }

            // The tie-breakers are appended after the explicit sorts. Continuing the example, with
            // procStart shown and unsorted, this adds ", procid, procStart".
            if (bSortResults) {
                for (String order : additionalSort) {
                    if (basicSort.contains(order)) {
                        continue;
                    }

                    if (!bAddOrder) {
                        sQuery = sQuery + " ORDER BY " + order;
                        bAddOrder = true;
                    } else {
                        sQuery = sQuery + ", " + order;
                    }

                }
            }

            log.info("Query: " + sQuery);

            // 6. Wykonanie wyszukiwania
            if (onlyQuery) {
                // With onlyQuery, the finished data query is added to vQuery and nothing is run.
                // The finally block releases the transaction without a commit.
                vQuery.add(sQuery);
                return null;
            }

            // The scalars map gives the type of every alias. Only the requested page, from offset
            // for limit rows, is loaded.
            SimpleQuery simpleQuery = new SimpleQuery(sQuery, scalars);

            List<Map<String, Object>> resultList = simpleQuery.list(offset, limit);

            // 7 Przygotowanie wyniku
            ArrayList<AdvanceSearchResult> alResult = new ArrayList<>();
            // The format for start and finish timestamps. It is created per call because
            // SimpleDateFormat is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());

            // Caches the delete-right result per definition id, so rows of the same definition do
            // not repeat the rights check.
            HashMap<String, Integer> processRemovalRights = new HashMap<>();
            // The first row of a definition finds its package by definition id. Later rows fetch
            // the package by the stored id and internal version.
            Map<String, Map<String, String>> packageWithVersionByProcess = new HashMap<>();

            for (Map<String, Object> resultRow : resultList) {
                AdvanceSearchResult advanceSearchResult = new AdvanceSearchResult();
                String procid = (String) resultRow.get("procid");
                String procDefId = (String) resultRow.get("procDefId");
                String activityid = "";
                String activityDefId = "";
                // The state used for finish dates comes from taskStateSelect, then from
                // procStateSelect, and is "" when neither is selected.
                String sProcessTaskState = (String) resultRow.get("taskStateSelect");

                if (sProcessTaskState == null) {
                    sProcessTaskState = (String) resultRow.get("procStateSelect");
                }

                if (sProcessTaskState == null) {
                    sProcessTaskState = "";
                }

                advanceSearchResult.setProcessId(procid);
                advanceSearchResult.setProcessDefinitionId(procDefId);

                // Activity ids exist only when the task tables were joined. Otherwise they stay
                // empty strings.
                if (bTaskTableUse) {
                    activityid = (String) resultRow.get("activityid");
                    advanceSearchResult.setActivityId(activityid);
                    activityDefId = (String) resultRow.get("activitydefinitionid");
                    advanceSearchResult.setActivityDefinitionId(activityDefId);
                }

                advanceSearchResult.setUserName(sUserName);

                org.enhydra.shark.xpdl.elements.Package pack;
                if (packageWithVersionByProcess.containsKey(procDefId)) {
                    Map<String, String> packageInfo = packageWithVersionByProcess.get(procDefId);
                    pack = XpdlPackageManager.getInstance().getPackage(packageInfo.get("packageId"), packageInfo.get("packageVersion"));
                } else {
                    pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(procDefId);
                    packageWithVersionByProcess.put(procDefId, ImmutableMap.of("packageId", pack.getId(), "packageVersion", pack.getInternalVersion()));
                }
                // The definition's data fields are used to format Double and amount-like variable
                // values.
                WorkflowProcess wfProcess = pack.getWorkflowProcess(procDefId);

                // Only entries marked "on" produce a variable. Entries that were only filtered on
                // are not in the result.
                for (int i = 0; i < alVariableList.size(); i++) {
                    AdvanceSearchResult.AdvanceVariable variable = null;
                    AdvanceVariableForm var = (AdvanceVariableForm) alVariableList.get(i);

                    // The variable's type comes from its subtype when there is one: DATE becomes
                    // date, AMOUNT or FLOAT become float, INTEGER becomes integer. Without a
                    // subtype the recorded basic type is used, and the default is text.
                    if (var.getActive() != null && var.getActive().compareToIgnoreCase("on") == 0) {
                        String sName = var.getName();
                        String displayValue = "";
                        String sType = "text";
                        String sSubType2 = hmSubTypeVariables.get(sName);


                        if (StringUtils.isNotEmpty(sSubType2)) {
                            if (sSubType2.equalsIgnoreCase("DATE")) {
                                sType = "date";
                            } else if (sSubType2.equalsIgnoreCase("AMOUNT") || sSubType2.equalsIgnoreCase("FLOAT")) {
                                sType = "float";
                            } else if (sSubType2.equalsIgnoreCase("INTEGER")) {
                                sType = "integer";
                            }
                        } else {
                            String sType2 = hmTypeVariables.get(sName);

                            if (StringUtils.isNotEmpty(sType2)) {
                                if (sType2.equalsIgnoreCase("INTEGER")) {
                                    sType = "integer";
                                } else if (sType2.equalsIgnoreCase("FLOAT")) {
                                    sType = "float";
                                } else if (sType2.equalsIgnoreCase("DATE")) {
                                    sType = "date";
                                } else if (sType2.equalsIgnoreCase("DATETIME")) {
                                    sType = "datetime";
                                } else if (sType2.equalsIgnoreCase("BOOLEAN")) {
                                    sType = "boolean";
                                }
                            }
                        }


                        try {
                            // The value is read under the entry's name, so every shown name must
                            // match a selected alias.
                            Object value = resultRow.get(sName);

                            //Values shown on the page are sanitized
                            if (value instanceof String && !isExport) {
                                // Uses jsoup's basic safelist. Exports skip this and get the raw
                                // string.
                                value = Jsoup.clean(String.valueOf((String) value), Safelist.basic());
                            }

                            String sValue = String.valueOf(value);

                            if (value instanceof Long) {
                                // A deadline value is the time minus the limit, in milliseconds,
                                // so a positive value is past the limit. Above state 1000005 the
                                // reference time becomes the finish time, and the _close figure is
                                // used when it was selected.
                                if (sName.compareTo("taskDeadline") == 0 || sName.compareTo("processDeadline") == 0) {
                                    long currentTime = new Date().getTime();
                                    Long state = sName.equals("processDeadline") ? (Long) resultRow.get("deadlineprocstate") : (Long) resultRow.get("deadlinetaskstate");

                                    if (state > 1000005) {
                                        currentTime = sName.equals("processDeadline") ? (Long) resultRow.get("procFinish") : (Long) resultRow.get("taskFinish");

                                        if (resultRow.containsKey(sName + "_close")) {
                                            value = resultRow.get(sName + "_close");
                                        }
                                    }

                                    // The difference is held as a float, so very large millisecond
                                    // values lose precision before they are converted to days.
                                    float deadlineTime = ((Long) value).floatValue();

                                    // Differences outside plus or minus 4,000,000,000,000 ms get a
                                    // fixed text instead of a day count.
                                    if (deadlineTime < -4000000000000L || deadlineTime > 4000000000000L) {
                                        displayValue = "brak";
                                    } else {
                                        sValue = String.valueOf(deadlineTime);

                                        // Milliseconds become days rounded to two decimals. For
                                        // example, 129600000 ms gives 1.5.
                                        float deadlineInDays = deadlineTime / 1000 / 3600 / 24;
                                        deadlineInDays = (float) Math.round(deadlineInDays * 100) / 100;

                                        // The reference time minus the difference, which gives the
                                        // limit timestamp. It is one end of the range passed to
                                        // the working-day helper.
                                        float deadlinePeriod = currentTime - deadlineTime;

                                        long freeDaysInDeadlinePeriod = 0;

                                        // Days past the limit use floor plus working days, and
                                        // days before it use ceil minus working days. For example,
                                        // 1.5 days with 1 working day gives 2 - 1 = 1 free day.
                                        if (deadlineInDays < 0) {
                                            long workingDays = FreeDaysHelper.getWorkingDays(currentTime, (long) deadlinePeriod);
                                            freeDaysInDeadlinePeriod = ((long) Math.floor(deadlineInDays)) + workingDays;
                                        } else {
                                            long workingDays = FreeDaysHelper.getWorkingDays((long) deadlinePeriod, currentTime);
                                            freeDaysInDeadlinePeriod = ((long) Math.ceil(deadlineInDays)) - workingDays;
                                        }

                                        // Free days are taken out at 86400000 ms each. The example
                                        // gives (129600000 - 86400000) ms, shown as "1.5 (0.5)".
                                        float deadlineInDaysWithoutFreeDays = (deadlineTime - 86400000 * freeDaysInDeadlinePeriod) / 1000 / 3600 / 24;
                                        deadlineInDaysWithoutFreeDays = (float) Math.round(deadlineInDaysWithoutFreeDays * 100) / 100;

                                        displayValue = String.valueOf(deadlineInDays) + " (" + String.valueOf(deadlineInDaysWithoutFreeDays) + ")";
                                    }
                                } else if (sName.compareTo("procStart") == 0 || sName.compareTo("procFinish") == 0
                                        || sName.compareTo("taskStart") == 0 || sName.compareTo("taskFinish") == 0) {
                                    // Start columns keep the state "closed", so they are always
                                    // formatted. taskFinish uses the row's task state, and
                                    // procFinish uses procTempState.
                                    String sState = "closed";

                                    if (sName.compareToIgnoreCase("taskFinish") == 0) {
                                        if (sProcessTaskState != null) {
                                            sState = sProcessTaskState;
                                        } else {
                                            Object state = resultRow.get("taskState");

                                            if (state != null) {
                                                sState = state.toString();
                                            }
                                        }
                                    } else if (sName.compareToIgnoreCase("procFinish") == 0) {
                                        sState = resultRow.get("procTempState").toString();
                                    }

                                    boolean bNoDate = false;

                                    try {
                                        // A numeric state below 1000006 shows "n/a". A state name
                                        // makes this parse throw, and then "n/a" is shown only if
                                        // the name starts with "open".
                                        long lState = (new Long(sState)).longValue();

                                        if (lState < 1000006) {
                                            displayValue = "n/a";
                                            sValue = null;
                                            bNoDate = true;
                                        }
                                    } catch (Exception e) {
                                        if (sState.startsWith("open")) {
                                            displayValue = "n/a";
                                            sValue = null;
                                            bNoDate = true;
                                        }
                                    }

                                    // In the other cases the long value is read as epoch
                                    // milliseconds.
                                    if (!bNoDate) {
                                        displayValue = sdf.format(new Date((Long) value));
                                    }
                                } else {
                                    displayValue = ((Long) value).toString();
                                }
                            } else if (value instanceof Double || "AMOUNT".equals(hmSubTypeVariables.get(sName)) || "FLOAT".equals(hmSubTypeVariables.get(sName))) {
                                // Double values, and values of variables with an AMOUNT or FLOAT
                                // subtype, are formatted by the display builder with the
                                // definition's data field. Null becomes 0.
                                displayValue = displayValueBuilder.buildDisplayValue(wfProcess.getDataField(sName),getValueToFormat(value));
                            } else if ("BOOLEAN".equalsIgnoreCase(sType)) {

                                // The value text is compared with the database's representation of
                                // true, and one of two localized messages is shown.
                                displayValue = NativeDatabase.getImplementation()
                                        .getBooleanValue(Boolean.TRUE).equals(sValue)?MessageHelper.getMessage("Tak"):MessageHelper.getMessage("Nie");

                            } else if (value instanceof String) {
                                displayValue = (String) value;
                            }

                            if (displayValue == null) {
                                displayValue = "";
                            } else if (sName.compareToIgnoreCase("procStateSelect") == 0) {
                                // State names are changed by LanguageUtils. The second argument is
                                // true for process states and false for task states.
                                displayValue = LanguageUtils.changeStateName(displayValue, true);
                            } else if (sName.compareToIgnoreCase("taskStateSelect") == 0) {
                                // A task state shown earlier in the row also updates
                                // sProcessTaskState. A taskFinish that comes later in the sorted
                                // order uses that value.
                                sProcessTaskState = displayValue;
                                displayValue = LanguageUtils.changeStateName(displayValue, false);
                            } else if (sName.compareToIgnoreCase("processType") == 0) {
                                // The process type value is a definition id. Its translated name
                                // comes from the package key.
                                String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(displayValue);
                                displayValue = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(displayValue).getKey());
                            } else if (sName.compareToIgnoreCase("procName") == 0) {
                                // A stored name that contains the mask token has the token
                                // replaced with the translated mask text of its definition.
                                if (displayValue.contains("process_name_mask")) {
                                    String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);

                                    String mainPart = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forProcessNameMask().getKey());
                                    displayValue = displayValue.replace("process_name_mask", mainPart);
                                }
                            } else if (sName.compareToIgnoreCase("procDescr") == 0) {
                                // The description text in the row is not used. The translated
                                // description of the definition is shown instead.
                                String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
                                displayValue = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).getKeyDesc());
                            } else if (sName.compareToIgnoreCase("taskName") == 0) {
                                // The task name shown is the translation for the activity
                                // definition id of the row.
                                String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
                                displayValue = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forActivity(activityDefId).getKey());
                            } else if (sName.compareToIgnoreCase("taskUser") == 0) {
                                var.setViewname(MessageHelper.getMessage("Wykonawca"));
                            }
                            // USERNAME variables show the user's full name when the cache finds
                            // the login. On any failure a warning is logged and the earlier
                            // display value is kept.
                            if ("USERNAME".equals(hmExTypeVariables.get(sName)) && StringUtils.isNotBlank(sValue)) {
                                try {
                                    UserInfo user = UserInfoCache.get().get(sValue);
                                    displayValue = user.getFullName();
                                } catch (Exception e) {
                                    log.warn("User {} does not exist.", sValue);
                                }

                            }

                            variable = new AdvanceSearchResult.AdvanceVariable(sName, sValue);
                            variable.setPosition(var.getPosition());
                            variable.setDisplayValue(displayValue);
                            variable.setViewname(var.getViewname());
                            variable.setType(sType);
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }

                    }

                    if (variable != null) {
                        String sVarName = variable.getName();

                        if (sVarName.compareTo("taskUser") == 0) {
                            variable.getValue();
                        }

                        advanceSearchResult.getAlVariables().add(variable);
                    }

                }
                // Exports get no links or actions. Each HTML link string is built together with
                // the typed action objects that match it.
                if (!isExport) {
                    // 10 Rozwiazanie rekordu (okreslenie uprawnien, utworzenie linkow)
                    String sLink = "Process";

                    if (bTaskTableUse) {
                        // Every task path selects taskState, so it can be unboxed directly here.
                        long lState = (Long) resultRow.get("taskState");

                        if (bAcitiveTask) {
                            // In active-task mode the assignee comes from the assignments table.
                            // Only the user it names gets the open-activity link, and only while
                            // the state is below 1000004.
                            String sValue = (String) resultRow.get("taskUser");

                            if (sValue.compareTo(sUserName) == 0 && lState < 1000004) {
                                sLink = "<a href=\"ProcesActivity.do?activityId=" + activityid + "&processKey="
                                        + procid + "&acceptanceSource=view&viewId=" + textViewId + "\">"
                                        + oMessage.getString("Wykonaj") + "</a>";
                                sLink += " | <a href=\"ShowDetailHistory.do?histActivityId=" + activityid
                                        + "&ProcessId=" + procid + "&key=" + processKey.get(activityid)
                                        + "&acceptanceSource=view&viewId=" + textViewId + "\">"
                                        + oMessage.getString("Szczegoly") + "</a>";
                                advanceSearchResult.addAction(
                                        new OpenActivityAction(procid, activityid, viewId)
                                );
                                advanceSearchResult.addAction(
                                        new ShowActivityDetailsAction(procid, activityid, viewId, processKey.get(activityid))
                                );
                            } else {
                                sLink = "<a href=\"ShowDetailHistory.do?histActivityId=" + activityid
                                        + "&ProcessId=" + procid + "&key=" + processKey.get(activityid)
                                        + "&acceptanceSource=view&viewId=" + textViewId + "\">"
                                        + oMessage.getString("Szczegoly") + "</a>";
                                advanceSearchResult.addAction(
                                        new ShowActivityDetailsAction(procid, activityid, viewId, processKey.get(activityid))
                                );
                            }

                            // Admins also get an abort link below state 1000006. Below 1000004
                            // they get a suspend link, and at exactly 1000005 a resume link.
                            if (bAdmin) {
                                if (lState < 1000006) { // in progress or suspended
                                    sLink += " | <a href=\"javascript://nop/\" onclick=\"javascript:abortActivity('"
                                            + procid + "','" + activityid + "');\">" + oMessage.getString("Anuluj_zadanie") + "</a>";
                                    advanceSearchResult.addAction(
                                            new AbortActivityAction(procid, activityid)
                                    );

                                    if (lState < 1000004) { // in progress
                                        sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                                                + oMessage.getString("Czy_na_pewno_chcesz_zawiesic")
                                                + "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"SuspendActivity.do?ActivityId="
                                                + activityid + "&ProcessId=" + procid + "\", "
                                                + " preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)'>"
                                                + oMessage.getString("Zawies_zadanie") + "</a>";
                                        advanceSearchResult.addAction(
                                                new SuspendActivityAction(procid, activityid)
                                        );
                                    } else if (lState == 1000005) { // suspended
                                        sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                                                + oMessage.getString("Czy_na_pewno_chcesz_przywrocic")
                                                + "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"ResumeActivity.do?ActivityId="
                                                + activityid + "&ProcessId=" + procid + "&viewId=" + textViewId + "\", "
                                                + " preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)'>"
                                                + oMessage.getString("Przywroc_zadanie") + "</a>";
                                        advanceSearchResult.addAction(
                                                new ResumeActivityAction(procid, activityid)
                                        );
                                    }
                                }
                            }
                        } else {
                            String taskTempUser = (String) resultRow.get("taskTempUser");

                            // Without active-task mode, the activity's resource id must equal the
                            // user. The state must be below 1000006 and must not be 1000005.
                            if (lState < 1000006 && taskTempUser != null && taskTempUser.compareTo(sUserName) == 0
                                    && lState != 1000005) { //jezeli task zawieszony to przelaczenie przez ShowDetailHistory
                                sLink = "<a href=\"ProcesActivity.do?activityId=" + activityid + "&processKey="
                                        + procid + "&acceptanceSource=view&viewId=" + textViewId + "\">"
                                        + oMessage.getString("Wykonaj") + "</a>";
                                sLink += " | <a href=\"ShowDetailHistory.do?histActivityId=" + activityid
                                        + "&ProcessId=" + procid + "&key=" + processKey.get(activityid) + "&viewId=" + textViewId + "\">"
                                        + oMessage.getString("Szczegoly") + "</a>";
                                advanceSearchResult.addAction(
                                        new OpenActivityAction(procid, activityid, viewId)
                                );
                                advanceSearchResult.addAction(
                                        new ShowActivityDetailsAction(procid, activityid, viewId, processKey.get(activityid))
                                );

                                // Here admins get abort and suspend, but no resume, because state
                                // 1000005 never reaches this branch.
                                if (bAdmin) {
                                    sLink += " | <a href=\"javascript://nop/\" onclick=\"javascript:abortActivity('"
                                            + procid + "','" + activityid + "');\">" + oMessage.getString("Anuluj_zadanie") + "</a>";
                                    sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                                            + oMessage.getString("Czy_na_pewno_chcesz_zawiesic")
                                            + "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"SuspendActivity.do?ActivityId="
                                            + activityid + "&ProcessId=" + procid + "&viewId=" + textViewId + "\", "
                                            + " preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)'>"
                                            + oMessage.getString("Zawies_zadanie") + "</a>";
                                    advanceSearchResult.addAction(
                                            new AbortActivityAction(procid, activityid)
                                    );
                                    advanceSearchResult.addAction(
                                            new SuspendActivityAction(procid, activityid)
                                    );
                                }
                            } else {
                                // All other task rows get only the details link. State 1000005
                                // also adds resume, whatever the value of bAdmin.
                                sLink = "<a href=\"ShowDetailHistory.do?histActivityId=" + activityid
                                        + "&ProcessId=" + procid + "&key=" + processKey.get(activityid) + "&viewId=" + textViewId + "\">"
                                        + oMessage.getString("Szczegoly") + "</a>";
                                advanceSearchResult.addAction(
                                        new ShowActivityDetailsAction(procid, activityid, viewId, processKey.get(activityid))
                                );

                                if (lState == 1000005) { // suspended
                                    sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                                            + oMessage.getString("Czy_na_pewno_chcesz_przywrocic")
                                            + "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"ResumeActivity.do?ActivityId="
                                            + activityid + "&ProcessId=" + procid + "&viewId=" + textViewId + "\", "
                                            + " preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)'>"
                                            + oMessage.getString("Przywroc_zadanie") + "</a>";
                                    advanceSearchResult.addAction(
                                            new ResumeActivityAction(procid, activityid)
                                    );
                                }
                            }

                        }
                    } else {
                        // Process rows check the delete right for their definition once per call
                        // and cache the result. Only a result of exactly 0 adds the abort and
                        // delete actions.
                        String processTempType = (String) resultRow.get("procDefId");
                        String procTempState = (String) resultRow.get("procTempState");
                        int iRight = -1;

                        if (processRemovalRights.get(processTempType) != null) {
                            iRight = processRemovalRights.get(processTempType);
                        } else {
                            iRight = Authorization.checkRight(
                                    RightTreeBuilder.builder().system().workflow().processes().delete().custom(processTempType).build(),
                                    userRights,
                                    userGroupRights
                            );
                            processRemovalRights.put(processTempType, iRight);
                        }

                        sLink = "<a href=\"ShowProcessHistory.do?ProcessId=" + procid
                                + "&key=" + processKey.get(procid) + "\">" + oMessage.getString("Historia") + "</a>";
                        advanceSearchResult.addAction(
                                new ShowProcessHistoryAction(procid, processKey.get(procid))
                        );

                        if (iRight == 0) {

                            // Abort is offered only while procTempState starts with "open". Delete
                            // is offered in any state.
                            if (procTempState != null && procTempState.startsWith("open")) {
                                sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                                        + oMessage.getString("Czy_na_pewno_chcesz_anulowac")
                                        + "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"AbortProcess.do?ProcessId="
                                        + procid + "&viewId=" + textViewId + "\", "
                                        + " preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)'>"
                                        + oMessage.getString("Anuluj") + "</a>";
                                advanceSearchResult.addAction(
                                        new AbortProcessAction(procid)
                                );
                            }

                            sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                                    + oMessage.getString("Czy_na_pewno_chcesz_usunac")
                                    + "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteProcess.do?ProcessId="
                                    + procid + "\", "
                                    + " preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)'>"
                                    + oMessage.getString("Usun") + "</a>";
                            advanceSearchResult.addAction(
                                    new DeleteProcessAction(procid)
                            );
                        }
                    }

                    // The link string is stored next to the action list, and both describe the
                    // same operations.
                    advanceSearchResult.setSearchLink(sLink);
                }

                alResult.add(advanceSearchResult);
            }

            // The commit comes after every row has been built, so an exception while building a
            // row rolls back and returns null.
            ut.commit();
            Date dtEnd = new Date();
            log.info("AdavanceProcessSearch execute in:" + (dtEnd.getTime() - dtStart.getTime()));

            log.trace("********************** Finish AdavanceProcessSearch **********************");
            return alResult;

        } catch (Exception e) {
            // Every exception is logged and ends in null. A caller cannot tell an error from an
            // onlyCount or onlyQuery return.
            log.error("Exception: " + e.getLocalizedMessage(), e);

            try {
                if (ut != null) {
                    ut.rollback();
                }

            } catch (Exception ex) {
                log.error(ex.getLocalizedMessage(), ex);
            }

            return null;
        } finally {
            // Release runs after commit, after rollback, and on the early returns. Its own failure
            // is only logged.
            if (ut != null) {
                try {
                    ut.release();
                } catch (Exception e) {
                    log.error(e.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * Condition excluding activities that store subprocesses.
     */
    private static String excludeActivitiesStoringSubProcesses() {
        // Callers append this only when activities is in the from list, because it names an
        // activities column.
        return " AND activities.performer IS NULL ";
    }

    /**
     * Loads the subflow definition and checks that it has a data field for every name in the list.
     * An empty list returns true, so subflows are always added when no variables were searched.
     */
    private static boolean shouldAddSubflow(String subFlowId, List<String> usedProcessVariables) {
        WorkflowProcess subWorkflowProcess = SharkFunctions.getWorkflowProcessByDefId(subFlowId);
        DataFields subDataFields = subWorkflowProcess.getDataFields();
        for (String variableId : usedProcessVariables) {
            if (subDataFields.getDataField(variableId) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the value to a double for formatting; null gives 0.
     */
    private static Object getValueToFormat(Object value) {
        if (value instanceof Double) {
            return ((Double) value).doubleValue();
        }
        return value == null ? 0d :
                NumberUtils.toDouble(value.toString().replace(" ", "").replace(",", "."));
    }

    /**
     * Names are matched to aliases without regard to case. A blank name is never treated as
     * selected, so it never reaches ORDER BY.
     */
    private static boolean isSelectedColumn(String name, Map<String, Type> scalars) {
        if (StringUtils.isBlank(name)) {
            return false;
        }
        for (String column : scalars.keySet()) {
            if (column.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The direction is trimmed only for this check. The raw sort text is what goes into the SQL.
     */
    private static boolean isSortDirection(String sortType) {
        String direction = sortType.trim();
        return "ASC".equalsIgnoreCase(direction) || "DESC".equalsIgnoreCase(direction);
    }

    /**
     * Null stays null so that blank-value checks still work. For example, "1 000,25" becomes
     * "1000.25".
     */
    private static String prepareNumericSearchValue(String value) {
        return value == null ? null : value.replace(" ", "").replace(",", ".");
    }

}
