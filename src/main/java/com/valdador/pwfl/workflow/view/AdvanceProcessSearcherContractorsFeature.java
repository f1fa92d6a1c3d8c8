package com.valdador.pwfl.workflow.view;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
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
import com.talrarex.util.OmitWhenEmptyException;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserAvatarService;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.search.SearchCancellationHandler;
import com.valdador.pwfl.search.SearchCancelledException;
import com.valdador.pwfl.search.results.AdvanceProcessSearchPerformer;
import com.valdador.pwfl.search.results.AdvanceProcessSearchSubstitution;
import com.valdador.pwfl.search.results.AdvanceSearchVariableType;
import com.valdador.pwfl.search.results.AdvancedProcessSearchSubstitutionType;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.workflow.variable.format.DisplayValueBuilder;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;
import com.valdador.pwfl.workflow.variable.type.VariableType;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;
import com.valdador.pwfl.xpdl.table.Column;
import com.valdador.pwfl.xpdl.table.Table;
import com.valdador.pwfl.xpdl.table.XpdlTableService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringEscapeUtils;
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
import org.hibernate.Criteria;
import org.hibernate.QueryTimeoutException;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.joda.time.DateTime;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Stateless holder of static search code; all shared state lives in the Spring beans fetched into
 * the static fields below, so the Spring context must be up before the class is first loaded.
 */
@Slf4j
public class AdvanceProcessSearcherContractorsFeature {

    /**
     * Resolved once when the class is initialised; formats raw variable values into display
     * strings using the XPDL data field of each column.
     */
    private static DisplayValueBuilder displayValueBuilder = SpringContext
            .getBean(DisplayValueBuilder.class);

    /**
     * Produces the key parameter that is appended to history and details links, both for activity
     * ids and for process ids.
     */
    private static ShaKey processKey = SpringContext.getBean(ShaKey.class);

    /**
     * Source of user full names; mapVariableToUserFullName reads it as a map via get(), while
     * getPerformer and getFullName look up a single user by name.
     */
    private static UserInfoCache userInfoCache = SpringContext.getBean(UserInfoCache.class);

    /**
     * Supplies avatar presence and background colour for each performer built by getPerformer.
     */
    private static UserAvatarService userAvatarService = SpringContext.getBean(UserAvatarService.class);
    
    /**
     * Consulted only when deciding whether array variables are shown in one row; an enabled
     * Elastic setup turns that mode on for screen results.
     */
    private static ElasticConfig elasticConfig = SpringContext.getBean(ElasticConfig.class);

    /**
     * Convenience overload that never exports array results in one row.
     */
    public static ArrayList<AdvanceSearchResult> search(AdvanceVariableForm[] searchVariables, String sUserName, int limit,
            int offset, int iSortOrderType, String sSortColumnName, Vector vQuery,
            boolean checkRights, boolean isExport, boolean onlyCount,
            boolean onlyQuery, boolean bsortResults, Long viewId) {
        return search(searchVariables, sUserName, limit, offset, iSortOrderType, sSortColumnName,
                vQuery, checkRights, isExport, onlyCount, onlyQuery, bsortResults, viewId, false);
    }

    /**
     * Convenience overload without a cancellation handler, so the query can still time out but
     * cannot be cancelled from outside.
     */
    public static ArrayList<AdvanceSearchResult> search(AdvanceVariableForm[] searchVariables, String sUserName, int limit, int offset,
            int iSortOrderType, String sSortColumnName, Vector vQuery,
            boolean checkRights, boolean isExport, boolean onlyCount,
            boolean onlyQuery, boolean bsortResults, Long viewId, boolean exportArrayResultsInOneRow) {
        return search(searchVariables, null, sUserName, limit, offset, iSortOrderType, sSortColumnName,
                vQuery, checkRights, isExport, onlyCount, onlyQuery, bsortResults, viewId, exportArrayResultsInOneRow);
    }

    /**
     * Returns null when onlyCount or onlyQuery is set, when only closed tasks are asked for
     * together with onlyActiveTask, or on an unexpected error; returns an empty list when no
     * process definition may be viewed or a filter raised OmitWhenEmptyException. vQuery receives
     * the count query first and, with onlyQuery, the row query second; limit and offset page the
     * row query only.
     */
    public static ArrayList<AdvanceSearchResult> search(AdvanceVariableForm[] searchVariables, @Nullable SearchCancellationHandler cancellationHandler,
            String sUserName, int limit, int offset, int iSortOrderType, String sSortColumnName, Vector vQuery, boolean checkRights,
            boolean isExport, boolean onlyCount, boolean onlyQuery, boolean bsortResults, Long viewId, boolean exportArrayResultsInOneRow) {
        log.trace("********************* AdavanceProcessSearch *********************");

        // Declared outside the try so the catch blocks can roll back and the finally block can
        // release it, including after the early returns.
        UserTransaction ut = null;
        // A missing view id turns into an empty viewId parameter in the generated links rather
        // than the text "null".
        String textViewId = viewId != null ? viewId.toString() : "";
        try {
            ut = Shark.getInstance().createUserTransaction();

            I18N oMessage = new I18N(LocaleContextHolder.getLocale());
            Date dtStart = new Date();
            // Insertion order is kept because the MSSQL common table expression header lists these
            // keys as its column names, and the one-row outer group-by is built from them too.
            Map<String, Type> scalars = new LinkedHashMap<>();
            // Every process variable that reached the select or filter; shouldAddSubflow rejects a
            // subflow that lacks any of them.
            List<String> usedProcessVariables = new ArrayList<>();
            // String variables with an INTEGER or FLOAT subtype, mapped to that subtype, so
            // createOrderByClause can cast them when sorting instead of sorting their text.
            Map<String, String> numericTableVariables = new HashMap<>();

            // Every query starts with the process id and definition id, which the result loop
            // reads for each row and which the status joins match on.
            String selectStatement = " processes.id as procid, processdefinitions.processdefinitionid as procDefId";
            // In one-row mode maps each output alias to the expression used in the outer select;
            // aggregated table variables get a database-specific aggregate, all other aliases are
            // copied through unchanged later.
            Map<String, String> outerSelectAliasesConcatenated = new HashMap<>();
            // Every non-aggregated selected expression is added here, because the whole query is
            // grouped and each selected column must also appear in the GROUP BY.
            List<String> groupByColumns = new ArrayList<>();
            // Array variables that will be aggregated into a single row; filled only while
            // resultsInOneRow is true.
            List<String> displayedInOneRowTableVariables = new ArrayList<>();
            // All active array variables, whether aggregated or not; used to flag AdvanceVariable
            // objects as table variables.
            List<String> tableVariables = new ArrayList<>();
            // Columns of global tables that must be fetched because another column of the same
            // table is visible; they are forced active and used only for squashing repeated rows.
            List<String> additionalTableVariables = new ArrayList<>();
            // Array variables carrying a true MULTISELECT attribute; their presence stops the
            // Oracle-only aggregation switch below.
            List<String> multiselectVariables = new ArrayList<>();
            // Criteria whose position is greater than this value are treated as process variables;
            // it moves to 19 when the resultsInOneRow criterion takes an extra slot.
            int processSearchVariablesStart = 18;

            scalars.put("procid", StandardBasicTypes.STRING);
            scalars.put("procDefId", StandardBasicTypes.STRING);
            groupByColumns.add("processes.id");
            groupByColumns.add("processdefinitions.processdefinitionid");

            // Database-specific table hint appended after each table name in the from clause; it
            // may be an empty string.
            String nolock = NativeDatabase.getImplementation().getNolock();
            String fromStatement = "processes " + nolock;
            boolean resultsInOneRow = false;
            boolean isActivitySearch = false;
            boolean isAggregateArrayVariablesEnabled = SystemProperties.getBoolean(DefinedSystemParameter.AGGREGATE_ARRAY_VARIABLES_ENABLED);
            boolean exactSearch = SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH);


            // Name of the per-definition table that holds process variable values; it stays empty
            // unless a process definition is filtered.
            String sIdxProcessTable = "";

            boolean isMSSQL = NativeSqlUtils.getDatabaseType().equals(DatabaseType.MSSQL);
            boolean isOracle = NativeSqlUtils.getDatabaseType().equals(DatabaseType.Oracle);

            Map<String, String> columnIdToTableIdMap = new HashMap<>();

            // A LinkedHashMap keyed by criterion name, so the order of the form is kept and the
            // position-based branches below see each criterion at a fixed index.
            Map<String, AdvanceVariableForm> searchCriteria = getSearchCriteria(searchVariables);

            // The criterion at position 17 holds the process definition; with fewer than 18
            // criteria this indexing throws and the general catch returns null.
            AdvanceVariableForm criteriaProcDef = searchCriteria.get(searchCriteria.keySet().toArray()[17]);
            if (isFieldFiltered(criteriaProcDef)) {
                sIdxProcessTable = DBUtils.getProcessTypesTable(criteriaProcDef.getValue());
            }

            // The index table is joined only when a definition is filtered, since only then are
            // process variables known.
            if (StringUtils.isNotEmpty(sIdxProcessTable)) {
                // A left outer join keeps processes that have no row in the index table.
                fromStatement += " left outer join " + sIdxProcessTable + nolock + " on (" + sIdxProcessTable + ".processid = processes.id) ";
            }

            fromStatement += " ,processdefinitions " + nolock;

            // whereStatment holds join conditions and whereStatment2 holds filter conditions; both
            // are concatenated in that order when the inner select is built.
            String whereStatment = " processes.processdefinition =  processdefinitions." + NativeDatabase.getSharkObjectIdColumnName() + " ";
            String whereStatment2 = "";
            String sQuery = "";
            String sProcessDefId = "";
            WorkflowProcess wp = null;

            // These flags make sure each join and each helper column is added only once, whichever
            // criterion needs it first.
            boolean bProcessTableUse = false;
            boolean bTaskTableUse = false;
            boolean localeSet = false;
            boolean taskFinishIncluded = false;
            boolean processFinishIncluded = false;
            boolean deadlineIncluded = false;
            boolean deadlineTaskStateIncluded = false;
            boolean isTaskUserPresent = false;

            String locale = LocaleContextHolder.getLocale().getLanguage();
            List<AdvanceVariableForm> alVariableList = new ArrayList<>();
            // Maps process criterion names to the SQL column they select and filter on.
            HashMap<String, String> hmProcessVariables = new HashMap<>();

            // The three maps below record variable subtype, extended type and basic type by name
            // while building the query, and drive formatting in the result loop.
            HashMap<String, String> hmTaskVariables = new HashMap<>();
            HashMap<String, String> hmSubTypeVariables = new HashMap<>();
            HashMap<String, String> hmExTypeVariables = new HashMap<>();
            HashMap<String, String> hmTypeVariables = new HashMap<>();
            // Process definition ids of the subflows started by the chosen process; each
            // compatible one gets a copy of the query joined by UNION.
            Vector<String> vSubProcesses = new Vector<>();

            // procName reads from the translation table, which is joined only when procName or
            // procDescr is used.
            hmProcessVariables.put("processType", "processdefinitions.processdefinitionid");
            hmProcessVariables.put("procName", "pm_process_translation.name");
            hmProcessVariables.put("procDescr", "processes.description");
            hmProcessVariables.put("procInitiator", "processes.resourcerequesterid");
            hmProcessVariables.put("procStateSelect", "processstates.name");
            hmProcessVariables.put("procStart", "processes.created");
            hmProcessVariables.put("procFinish", "processes.laststatetime");

            // taskUser is never selected from this map inside the loop; it is used for the
            // group-by and for the closed-task select after the loop.
            hmTaskVariables.put("taskName", "activities.name");
            hmTaskVariables.put("taskStateSelect", "activitystates.name");
            hmTaskVariables.put("taskUser", "activities.resourceid");
            hmTaskVariables.put("taskStart", "activities.activated");
            hmTaskVariables.put("taskFinish", "activities.laststatetime");

            // Filled as a side effect inside the lambda below, one rights map per group of the
            // user.
            List<Map<String, Right>> userGroupRights = new ArrayList<>();
            // Loads the user's own rights and the rights of each of the user's groups over a
            // single JDBC connection; both are reused for the view check, the System check and the
            // per-definition delete check.
            Map<String, Right> userRights = TransactionWrapper.get().doInHibernateJdbcConnection(connection -> Sneaky.throwing(() -> {
                Map<String, Right> resourceRights = Authorization.getResourceRights(connection, sUserName, false);
                List<String> groups = Authorization.GetGroups(connection, sUserName);
                for (String group : groups) {
                    userGroupRights.add(Authorization.getResourceRights(connection, group, true));
                }
                return resourceRights;
            }));

            // Built as a quoted, comma-terminated list such as 'defA','defB', whose trailing comma
            // is removed before it becomes an IN list.
            StringBuilder accessibleProcesses = new StringBuilder();
            if (true == checkRights) {
                // Definition ids from all packages are put in a set so a definition present in
                // several packages is checked only once.
                Map<PackageDetailsKey, List<String>> processesDefIdsMap = XpdlPackageManager.getInstance().getAllProcessDefinitionIds();
                Set<String> processesDefIds = new HashSet<>();
                processesDefIdsMap.values().forEach(processesDefIds::addAll);

                for (String processDefId : processesDefIds) {
                    String rightLevel = RightTreeBuilder.builder()
                            .system()
                            .workflow()
                            .processes()
                            .view()
                            .custom(processDefId)
                            .build();
                    // Any result above -1 counts as view access here, while the System check below
                    // requires exactly 0.
                    if (-1 < Authorization.checkRight(rightLevel, userRights, userGroupRights)) {
                        accessibleProcesses.append("'");
                        accessibleProcesses.append(processDefId);
                        accessibleProcesses.append("',");
                    }
                }
                // With rights checking on and no viewable definition, no SQL is built and an empty
                // list is returned.
                if (accessibleProcesses.length() == 0) {
                    return new ArrayList<>();
                }
            }

            // Administrators get abort and suspend links for open activities in the result loop.
            boolean bAdmin = Authorization.checkRight("System", userRights, userGroupRights) == 0;

            // With only active tasks asked for, a blank task state filter is set to open tasks,
            // while a filter that asks only for closed tasks cannot match and ends the search with
            // null.
            String onlyTasksToDo = searchCriteria.get("onlyActiveTask").getValue();
            if (isFieldActive(onlyTasksToDo)) {
                AdvanceVariableForm activitiesStateCriteria = searchCriteria.get("taskStateSelect");
                if (StringUtils.isBlank(activitiesStateCriteria.getValue())) {
                    setFilterToOpenTasks(activitiesStateCriteria);
                } else if (onlyClosedTaskCriteria(activitiesStateCriteria)) {
                    return null;
                }
            }

            // Forces the task user filter to the placeholder value that the taskUser branch
            // resolves through CoreTools.setValuesForDefaults with the current user; a non-blank
            // value also makes the assignments table join appear.
            String onlyLoggedUser = searchCriteria.get("onlyLoggedUserTask").getValue();
            if (isFieldActive(onlyLoggedUser)) {
                searchCriteria.get("taskUser").setValue("<USERNAME>");
            }

            // i counts criteria as they are visited and selects the branch for each; it is reused
            // later as the loop index over result columns.
            int i = 0;
            Set<String> criteriaKeySet = searchCriteria.keySet();

            // The one-row mode applies only when aggregation is enabled, the form has the
            // criterion and the caller wants real results; with Elastic enabled it is on for
            // screen results and for exports that ask for it, otherwise the checkbox decides on
            // screen and exportArrayResultsInOneRow decides for exports.
            if ((isAggregateArrayVariablesEnabled && criteriaKeySet.contains("resultsInOneRow")) && !onlyQuery) {
                AdvanceVariableForm criteria = searchCriteria.get("resultsInOneRow");
                processSearchVariablesStart = 19;
                if(elasticConfig.isEnabled() && SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED) && (!isExport || exportArrayResultsInOneRow)) {
                    resultsInOneRow = true;
                } else {
                    resultsInOneRow = !isExport ? StringUtils.equals("on", criteria.getValue()) : exportArrayResultsInOneRow;
                }
            }

            // Walks criteria in form order; every criterion is kept in alVariableList for
            // formatting even if it adds nothing to the SQL.
            for (String criteriaKey : criteriaKeySet) {

                AdvanceVariableForm criteria = searchCriteria.get(criteriaKey);
                alVariableList.add(criteria);

                String sName = criteria.getName();
                // The resultsInOneRow criterion is a switch, not a column, so it is counted and
                // skipped.
                if (isAggregateArrayVariablesEnabled && "resultsInOneRow".equals(sName)) {
                    i++;
                    continue;
                }

                // Both values pass through DBUtils.sanitizeStringInputForSQLInjection because they
                // are concatenated straight into the SQL text below.
                String sValue = DBUtils.sanitizeStringInputForSQLInjection(criteria.getValue());
                String sValue2 = DBUtils.sanitizeStringInputForSQLInjection(criteria.getValue2());
                String sActive = criteria.getActive();
                // Columns of a partly visible global table are treated as shown so they are
                // selected; this only affects criteria after position 17, where the list is
                // filled.
                if (additionalTableVariables.contains(sName)) {
                    sActive = "on";
                }
                // A blank mode with a second value means RANGE and a blank mode without one means
                // SINGLE; for example value "A" and value2 "F" with no mode gives RANGE.
                SearchMode searchMode;
                if (StringUtils.isBlank(criteria.getSearchMode()) && StringUtils.isNotBlank(sValue2)) {
                    searchMode = SearchMode.RANGE;
                } else if (StringUtils.isBlank(criteria.getSearchMode())) {
                    searchMode = SearchMode.SINGLE;
                } else {
                    searchMode = SearchMode.getEnum(criteria.getSearchMode());
                }
                // Comparisons ignore case when disabled system-wide or when the criterion asks for
                // it; numeric variables switch this back off further down.
                boolean caseSensitiveDisabled = SystemProperties.getBoolean(DefinedSystemParameter.CASE_SENSITIVE_DISABLED);
                boolean bUpperCase = caseSensitiveDisabled || "on".equalsIgnoreCase(criteria.getUpperCase());

                // A criterion contributes only when it is shown or has at least one value; an
                // empty, hidden criterion leaves the SQL unchanged.
                if (isFieldActive(sActive) || StringUtils.isNotEmpty(sValue) || StringUtils.isNotEmpty(sValue2)) {
                    // Adds a separator before the next column unless the select already ends with
                    // a comma; positions 5, 15 and 16 are skipped because they add no column.
                    if (i != 5 && i != 15 && i != 16 && selectStatement.compareToIgnoreCase("") != 0) {
                        String sTemp = selectStatement.trim();
                        if (!sTemp.endsWith(",")) {
                            selectStatement = selectStatement + " , ";
                        }
                    }

                    // The first process-level criterion joins processstates and selects its name
                    // as procTempState, which the result loop needs for finish dates and process
                    // links.
                    if (i <= 8) {
                        if (!bProcessTableUse) {
                            if (!selectStatement.contains("procTempState")) {
                                selectStatement = selectStatement + " processstates.name as procTempState, ";
                                groupByColumns.add("processstates.name");
                                scalars.put("procTempState", StandardBasicTypes.STRING);
                            }

                            fromStatement += ", processstates " + nolock;
                            whereStatment += " and processes.state = processstates." + NativeDatabase.getSharkObjectIdColumnName() + " ";
                            bProcessTableUse = true;
                        }

                        // Position 5 only triggers the processstates join above and adds nothing
                        // else.
                        if (i == 5) {
                            continue;
                        }

                        // Start and finish are stored as millisecond numbers, so they are typed
                        // LONG and filtered as a two-value range after placeholder values are
                        // resolved for the current user.
                        if (sName.compareToIgnoreCase("procStart") == 0 || sName.compareToIgnoreCase("procFinish") == 0) {
                            hmTypeVariables.put(sName, "date");
                            selectStatement = selectStatement + hmProcessVariables.get(sName) + " as " + sName;
                            scalars.put(sName, StandardBasicTypes.LONG);
                            groupByColumns.add(hmProcessVariables.get(sName));

                            sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
                            sValue2 = CoreTools.setValuesForDefaults(sValue2, sUserName);
                            whereStatment2 = DBUtils.creatWhere2ValuesStatement(whereStatment2,
                                    hmProcessVariables.get(sName), sValue, sValue2);

                            // Lets a later processDeadline criterion skip selecting procFinish a
                            // second time.
                            if (sName.compareToIgnoreCase("procFinish") == 0) {
                                processFinishIncluded = true;
                            }
                        } else if (sName.compareToIgnoreCase("processDeadline") == 0) {
                            selectStatement += " processes.state as deadlineprocstate, ";
                            groupByColumns.add("processes.state");
                            scalars.put("deadlineprocstate", StandardBasicTypes.LONG);

                            if (!processFinishIncluded) {
                                selectStatement += hmProcessVariables.get("procFinish") + " as procFinish, ";
                                scalars.put("procFinish", StandardBasicTypes.LONG);
                                groupByColumns.add(hmProcessVariables.get("procFinish"));
                            }

                            // The chosen process state filter decides which deadline expression is
                            // selected and filtered.
                            String sStateValue = searchCriteria.get("procStateSelect").getValue();
                            if (sStateValue != null && sStateValue.startsWith("open")) {
                                // For open processes the deadline is the current time in
                                // milliseconds minus the limit time; for example now 10,000,000
                                // and limit 7,000,000 gives 3,000,000, so positive values mean the
                                // limit has passed.
                                String limitTimeColumn = (NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-processes.limittime");
                                selectStatement = selectStatement + " " + limitTimeColumn + " as " + sName;
                                scalars.put(sName, StandardBasicTypes.LONG);
                                groupByColumns.add(limitTimeColumn);

                                whereStatment2 = DBUtils.creatWhere2DeadlineValuesStatement(whereStatment2, limitTimeColumn, sValue, sValue2);
                            } else if (sStateValue != null && sStateValue.startsWith("closed")) {
                                selectStatement += " processes.laststatetime-processes.limittime  as " + sName;
                                scalars.put(sName, StandardBasicTypes.LONG);
                                groupByColumns.add("processes.laststatetime-processes.limittime");

                                whereStatment2 = DBUtils.creatWhere2DeadlineValuesStatement(whereStatment2, "processes.laststatetime-processes.limittime", sValue, sValue2);
                            } else {
                                String limitTimeColumn = (NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-processes.limittime");
                                selectStatement += " " + limitTimeColumn + " as " + sName + " ";
                                scalars.put(sName, StandardBasicTypes.LONG);
                                groupByColumns.add(limitTimeColumn);

                                selectStatement += ", processes.laststatetime-processes.limittime  as " + sName + "_close";
                                scalars.put(sName + "_close", StandardBasicTypes.LONG);
                                groupByColumns.add("processes.laststatetime-processes.limittime");

                                // Each bound is written inline as an OR of the two cases, so one
                                // lower and one upper bound cover running and finished processes
                                // alike.
                                if (sValue != null && sValue.compareToIgnoreCase("") != 0) {
                                    whereStatment2 = whereStatment2 + " and (( " + limitTimeColumn + " > " + sValue + "  AND  processes.state < 1000006 ) OR ( processes.laststatetime-processes.limittime > " + sValue + "  AND  processes.state >= 1000006 ))";
                                }

                                if (sValue2 != null && sValue2.compareToIgnoreCase("") != 0) {
                                    whereStatment2 = whereStatment2 + " and (( " + limitTimeColumn + " < " + sValue2 + "  AND  processes.state < 1000006 ) OR ( processes.laststatetime-processes.limittime < " + sValue2 + "  AND  processes.state >= 1000006 ))";
                                }
                            }
                        } else if (!sName.equalsIgnoreCase("procName") && !sName.equalsIgnoreCase("procDescr")) {
                            if (sName.equalsIgnoreCase("procStateSelect")) {
                                selectStatement += hmProcessVariables.get(sName) + " as " + sName;
                                scalars.put(sName, StandardBasicTypes.STRING);
                                groupByColumns.add(hmProcessVariables.get(sName));

                                whereStatment2 += DBUtils.createProcessStateWhereStatement(hmProcessVariables.get(sName), sValue);

                            } else {
                                // The initiator may hold a placeholder resolved to the current
                                // user, as the date criteria do.
                                if (sName.equalsIgnoreCase("procInitiator")) {
                                    sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
                                    sValue2 = CoreTools.setValuesForDefaults(sValue2, sUserName);
                                }

                                selectStatement += hmProcessVariables.get(sName) + " as " + sName;
                                groupByColumns.add(hmProcessVariables.get(sName));

                                scalars.put(sName, StandardBasicTypes.STRING);

                                // Two-value comparison is used in RANGE mode or when both values
                                // are given and the mode is not SINGLE; otherwise a non-blank
                                // first value gives a single-value match, so SINGLE with values
                                // "A" and "F" compares only "A".
                                if (searchMode.equals(SearchMode.RANGE) || StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2) && !searchMode.equals(SearchMode.SINGLE)) {
                                    whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2, hmProcessVariables.get(sName), sValue, sValue2);
                                } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                    whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, hmProcessVariables.get(sName), sValue, bUpperCase, true);
                                }
                            }
                        } else {
                            // Name and description come from the translation table, joined once
                            // and restricted to the current locale's language.
                            selectStatement += hmProcessVariables.get(sName) + " as " + sName;
                            scalars.put(sName, StandardBasicTypes.STRING);
                            groupByColumns.add(hmProcessVariables.get(sName));

                            if (!localeSet) {
                                fromStatement += ", pm_process_translation " + nolock;
                                whereStatment2 += " and pm_process_translation.processid=processes.id";
                                whereStatment2 = whereStatment2 + " and pm_process_translation.language='" + locale + "' ";
                                localeSet = true;
                            }

                            if (searchMode.equals(SearchMode.RANGE) || StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2) && !searchMode.equals(SearchMode.SINGLE)) {
                                whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2, hmProcessVariables.get(sName), sValue, sValue2);
                            } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, hmProcessVariables.get(sName), sValue, bUpperCase, true);
                            }
                        }
                    } else if (i < 15) {
                        if (!bTaskTableUse) {
                            selectStatement = selectStatement + " activities.id as activityid, activities.activitydefinitionid as activitydefinitionid, activities.state as taskState , activities.activated as taskStart , ";

                            scalars.put("activityid", StandardBasicTypes.STRING);
                            scalars.put("activitydefinitionid", StandardBasicTypes.STRING);
                            scalars.put("taskState", StandardBasicTypes.LONG);
                            scalars.put("taskStart", StandardBasicTypes.LONG);
                            groupByColumns.add("activities.id");
                            groupByColumns.add("activities.activitydefinitionid");
                            groupByColumns.add("activities.state");
                            groupByColumns.add(hmTaskVariables.get("taskStart"));
                            isActivitySearch = true;
                            fromStatement += " ,activitystates " + nolock + ", activities " + nolock;
                            // The assignments table is joined only when a user filter is set,
                            // because only the user filter helpers refer to
                            // assignmentstable.resourceid.
                            if (isFieldFiltered(searchCriteria.get("taskUser"))) {
                                fromStatement += " left outer join assignmentstable " + nolock + " on (activities.id = assignmentstable.activityid) ";
                            }

                            if (whereStatment.compareToIgnoreCase("") != 0) {
                                whereStatment = whereStatment + " and ";
                            }

                            whereStatment += " activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state and processes.id = activities.processid ";
                            bTaskTableUse = true;
                        }

                        // taskStart was already selected in the join block, so only its range
                        // filter is added here.
                        if (StringUtils.equalsIgnoreCase(sName, "taskStart")) {
                            hmTypeVariables.put(sName, "date");
                            sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
                            sValue2 = CoreTools.setValuesForDefaults(sValue2, sUserName);
                            whereStatment2 = DBUtils.creatWhere2ValuesStatement(whereStatment2,
                                    hmTaskVariables.get(sName), sValue, sValue2);
                        } else if (StringUtils.equalsIgnoreCase(sName, "taskFinish")) {
                            hmTypeVariables.put(sName, "date");
                            selectStatement = selectStatement + hmTaskVariables.get(sName) + " as " + sName;

                            scalars.put(sName, StandardBasicTypes.LONG);
                            groupByColumns.add(hmTaskVariables.get(sName));

                            sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
                            sValue2 = CoreTools.setValuesForDefaults(sValue2, sUserName);
                            whereStatment2 = DBUtils.creatWhere2ValuesStatement(whereStatment2,
                                    hmTaskVariables.get(sName), sValue, sValue2);

                            // When the task state is not shown, its name is still selected under
                            // taskStateSelect because finish dates of open tasks are displayed as
                            // n/a based on that name.
                            if (sName.compareToIgnoreCase("taskFinish") == 0) {
                                taskFinishIncluded = true;
                                if (!isFieldActive(searchCriteria.get("taskStateSelect").getActive())) {
                                    selectStatement += ", " + hmTaskVariables.get("taskStateSelect") + " as taskStateSelect ";
                                    scalars.put("taskStateSelect", StandardBasicTypes.STRING);
                                    groupByColumns.add(hmTaskVariables.get("taskStateSelect"));
                                }
                            }
                        } else if (sName.equalsIgnoreCase("taskDeadline")) {
                            if (!deadlineTaskStateIncluded) {
                                selectStatement += " activities.state as deadlinetaskstate, ";
                                scalars.put("deadlinetaskstate", StandardBasicTypes.LONG);
                                deadlineTaskStateIncluded = true;
                                groupByColumns.add("activities.state");
                            }

                            if (!taskFinishIncluded) {
                                selectStatement += hmTaskVariables.get("taskFinish") + " as taskFinish, ";
                                scalars.put("taskFinish", StandardBasicTypes.LONG);
                                groupByColumns.add(hmTaskVariables.get("taskFinish"));
                                taskFinishIncluded = true;
                            }

                            if (!deadlineIncluded) {
                                fromStatement += " , deadlines " + nolock;
                                whereStatment += " and deadlines.activity = activities." + NativeDatabase.getSharkObjectIdColumnName() + " ";
                                deadlineIncluded = true;
                            }

                            // timeQuery is the expression the deadline filter compares; when no
                            // state filter is set it uses the live value only.
                            String timeQuery = "";
                            // As for processes, an open state filter selects current time minus
                            // the time limit, a closed one the last state time minus the time
                            // limit, and neither selects both.
                            String sStateValue = searchCriteria.get("taskStateSelect").getValue();
                            if (sStateValue != null && sStateValue.startsWith("open")) {
                                String timeLimitColumn = (NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-deadlines.timelimit");

                                selectStatement = selectStatement + " " + timeLimitColumn + " as " + sName;
                                scalars.put(sName, StandardBasicTypes.LONG);
                                groupByColumns.add(timeLimitColumn);

                                timeQuery = timeLimitColumn;

                            } else if (sStateValue != null && sStateValue.startsWith("closed")) {
                                selectStatement += " activities.laststatetime-deadlines.timelimit  as " + sName;
                                scalars.put(sName, StandardBasicTypes.LONG);
                                groupByColumns.add("activities.laststatetime-deadlines.timelimit");

                                timeQuery = "activities.laststatetime-deadlines.timelimit";
                            } else {
                                String timeLimitColumn = (NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-deadlines.timelimit");

                                selectStatement = selectStatement + " " + timeLimitColumn + " as " + sName + " ";
                                scalars.put(sName, StandardBasicTypes.LONG);
                                groupByColumns.add(timeLimitColumn);

                                selectStatement += ", activities.laststatetime-deadlines.timelimit  as " + sName + "_close";
                                scalars.put(sName + "_close", StandardBasicTypes.LONG);
                                groupByColumns.add(" activities.laststatetime-deadlines.timelimit");

                                timeQuery = timeLimitColumn;
                            }

                            whereStatment2 = DBUtils.creatWhere2DeadlineValuesStatement(whereStatment2, timeQuery, sValue, sValue2);

                        } else if ("taskUser".equalsIgnoreCase(sName)) {
                            // Only a shown task user makes the result loop load delegations and,
                            // for exports, select the taskUser column.
                            isTaskUserPresent = isFieldActive(sActive);
                            // Placeholders are resolved before comparison, so the
                            // onlyLoggedUserTask placeholder becomes the current user name.
                            if (isFieldFiltered(criteria)) {
                                sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
                                sValue2 = CoreTools.setValuesForDefaults(sValue2, sUserName);
                                // For closed-task searches only the activity's own resource is
                                // compared; otherwise either the activity resource or an
                                // assignment row may match.
                                if (onlyClosedTaskCriteria(searchCriteria.get("taskStateSelect"))) {
                                    if (StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2)) {
                                        whereStatment2 = whereStatment2 + getRangeOfUsersFromActivitiesPart(sValue, sValue2);
                                    } else {
                                        whereStatment2 = whereStatment2 + getUserFromActivitiesPart(sValue, bUpperCase, true);
                                    }
                                } else {
                                    // Same mode rule as for plain columns, applied to both user
                                    // columns at once.
                                    if (searchMode.equals(SearchMode.RANGE) || StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2) && !searchMode.equals(SearchMode.SINGLE)) {
                                        whereStatment2 = whereStatment2 + getRangeOfUsersFromAssignmentsTable(sValue, sValue2);
                                    } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                        whereStatment2 = whereStatment2 + getWhereWithAssigmentsTable(sValue, bUpperCase);
                                    }
                                }

                            }

                        } else {
                            // Task name and state are selected only when shown; their filters
                            // apply either way.
                            if (isFieldActive(sActive)) {
                                selectStatement = selectStatement + hmTaskVariables.get(sName) + " as " + sName;
                                scalars.put(sName, StandardBasicTypes.STRING);
                                groupByColumns.add(hmTaskVariables.get(sName));
                            }

                            // The state filter goes through its own builder, which also receives
                            // the open% value set by onlyActiveTask.
                            if ("taskStateSelect".equals(sName)) {
                                whereStatment2 += DBUtils.createTaskStateWhereStatement(hmTaskVariables.get(sName), sValue);
                            } else if (searchMode.equals(SearchMode.RANGE) || StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2) && !searchMode.equals(SearchMode.SINGLE)) {
                                whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2,
                                        hmTaskVariables.get(sName), sValue, sValue2);
                            } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2,
                                        hmTaskVariables.get(sName), sValue, bUpperCase, true);
                            }
                        }

                    } else if (i == 17) {
                        // Joins processstates here when no earlier process criterion did.
                        if (!bProcessTableUse) {
                            fromStatement += ", processstates " + nolock;
                            if (whereStatment.compareToIgnoreCase("") != 0) {
                                whereStatment = whereStatment + " and ";
                            }
                            whereStatment = whereStatment + " processes.state = processstates." + NativeDatabase.getSharkObjectIdColumnName() + " ";
                            bProcessTableUse = true;
                        }

                        // Also used later as the text replaced by each subflow id when the query
                        // is copied for subflows.
                        sProcessDefId = sValue;

                        if (!selectStatement.contains("procTempState")) {
                            selectStatement = selectStatement + " processstates.name as procTempState, ";
                            scalars.put("procTempState", StandardBasicTypes.STRING);
                            groupByColumns.add("processstates.name");
                        }

                        // Leaves the select without a trailing comma; the separator step adds one
                        // back before the next column.
                        while (selectStatement.trim().endsWith(",")) {
                            selectStatement = selectStatement.substring(0, selectStatement.length() - 1);
                        }

                        // Ties the index table rows to the process in the where clause in addition
                        // to the outer join condition.
                        whereStatment = whereStatment + " and " + sIdxProcessTable + ".processId = processes.id ";

                        whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2,
                                "processdefinitions.processdefinitionid", sValue, bUpperCase, true);

                        // The workflow process found here is what later positions read data fields
                        // and activities from.
                        wp = SharkFunctions.getWorkflowProcessByDefId(sProcessDefId);

                        // Global tables are looked up only for a non-blank definition id.
                        List<Table> processTables = StringUtils.isNotBlank(sProcessDefId) ? SpringContext
                                .getBean(XpdlTableService.class)
                                .getHeuristicGlobalTables(sProcessDefId, LocaleContextHolder.getLocale())
                                : List.of();

                        // Maps each table column's variable id to its table id, so columns of the
                        // same table can be grouped in the result loop.
                        columnIdToTableIdMap = createColumnIdToTableIdMap(processTables);

                        // Starts every table as hidden and marks it visible as soon as one of its
                        // columns is shown.
                        HashMap<String,Boolean> anyColumnFromTableVisible = new HashMap<>();
                        processTables.forEach(table -> anyColumnFromTableVisible.put(table.getId(), false));

                        Map<String, String> finalColumnIdToTableIdMap = columnIdToTableIdMap;

                        // Only criteria whose active flag is exactly "on" mark a table as visible.
                        criteriaKeySet
                                .stream()
                                .filter(finalColumnIdToTableIdMap::containsKey)
                                .filter(variableId -> "on".equals(searchCriteria.get(variableId).getActive()))
                                .forEach(variableId -> anyColumnFromTableVisible.put(finalColumnIdToTableIdMap.get(variableId), true));

                        List<Table> finalProcessTables = processTables;

                        // All columns of a visible table are added to additionalTableVariables;
                        // for a table with columns a, b and c where only a is shown, b and c are
                        // fetched too so its rows can be squashed as a whole.
                        anyColumnFromTableVisible
                                .entrySet()
                                .stream()
                                .filter(Map.Entry::getValue)
                                .forEach(entry ->
                                        finalProcessTables.stream().filter(table -> table.getId().equals(entry.getKey())).forEach(table ->
                                                additionalTableVariables.addAll(table.getColumns().stream().map(Column::getVarId).toList())));

                        // Collects subflows from the chosen process only, not from nested
                        // subflows.
                        Activities activities = wp.getActivities();
                        for (int p = 0; p < activities.size(); p++) {
                            Activity act = (Activity) activities.get(p);
                            int iType = act.getActivityType();
                            String sId = act.getId();
                            // Activities of type 3 carry a subflow implementation whose process id
                            // is recorded.
                            if (iType == 3) {
                                Implementation implementtion = act.getActivityTypes().getImplementation();
                                String subflowId = implementtion.getImplementationTypes().getSubFlow().getId();
                                log.info("id = " + sId + " is a subflow with process id = " + subflowId);
                                vSubProcesses.add(subflowId);
                            }
                        }
                    } else if (i == 18) {
                        if (!bTaskTableUse) {
                            selectStatement = selectStatement + " activities.id as activityid, activities.activitydefinitionid as activitydefinitionid, activities.state as taskState , activities.activated as taskStart , ";
                            scalars.put("activityid", StandardBasicTypes.STRING);
                            scalars.put("activitydefinitionid", StandardBasicTypes.STRING);
                            scalars.put("taskState", StandardBasicTypes.LONG);
                            scalars.put("taskStart", StandardBasicTypes.LONG);
                            groupByColumns.add("activities.id");
                            groupByColumns.add("activities.activitydefinitionid");
                            groupByColumns.add("activities.state");
                            groupByColumns.add(hmTaskVariables.get("taskStart"));
                            isActivitySearch = true;
                            fromStatement += " ,activitystates " + nolock + ", activities " + nolock;
                            if (isFieldFiltered(searchCriteria.get("taskUser"))) {
                                fromStatement += " left outer join assignmentstable " + nolock + " on (activities.id = assignmentstable.activityid) ";
                            }
                            if (whereStatment.compareToIgnoreCase("") != 0) {
                                whereStatment = whereStatment + " and ";
                            }
                            whereStatment += " activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state and processes.id = activities.processid ";
                            bTaskTableUse = true;
                        }

                        if (!deadlineTaskStateIncluded) {
                            selectStatement += " activities.state as deadlinetaskstate, ";
                            scalars.put("deadlinetaskstate", StandardBasicTypes.LONG);
                            groupByColumns.add("activities.state");
                            deadlineTaskStateIncluded = true;
                        }

                        if (!taskFinishIncluded) {
                            selectStatement += hmTaskVariables.get("taskFinish") + " as taskFinish, ";
                            scalars.put("taskFinish", StandardBasicTypes.LONG);
                            groupByColumns.add(hmTaskVariables.get("taskFinish"));
                            taskFinishIncluded = true;
                        }

                        if (!deadlineIncluded) {
                            fromStatement += " , deadlines " + nolock;
                            whereStatment += " and deadlines.activity = activities." + NativeDatabase.getSharkObjectIdColumnName() + " ";
                            deadlineIncluded = true;
                        }

                        // Same mode rule as for plain columns, applied to the exception name.
                        if (searchMode.equals(SearchMode.RANGE) || StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2) && !searchMode.equals(SearchMode.SINGLE)) {
                            whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2, "deadlines.exceptionname", sValue, sValue2);
                        } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                            whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, "deadlines.exceptionname", sValue, bUpperCase, true);
                        }

                        selectStatement += " deadlines.exceptionname as " + sName + " ";
                        scalars.put(sName, StandardBasicTypes.STRING);
                        groupByColumns.add("deadlines.exceptionname");
                    } else if (i > processSearchVariablesStart) {
                        // Any non-null active flag selects the column here, whereas the result
                        // loop shows only columns whose flag is "on".
                        if (sActive != null) {
                            selectStatement += sIdxProcessTable + "." + sName;
                        }
                        String tablePrefixedName = sIdxProcessTable + "." + sName;
                        boolean isTableVariable = false;

                        // Recorded even when the variable is only filtered, so subflows must
                        // define it as well.
                        usedProcessVariables.add(sName);
                        // Variables without a data field in the chosen process add neither type
                        // nor filter.
                        DataField dataField = wp.getDataField(sName);
                        if (dataField != null) {
                            DataType dtType = dataField.getDataType();
                            if (dtType != null) {

                                boolean isCastQuery = false;
                                String sType = dtType.getDataTypes().getBasicType().getType().toString();

                                String sSubType = "";
                                ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();


                                boolean isNumericType = false;

                                // Numeric basic types never compare case-insensitively.
                                if (VariableType.INTEGER.name().equals(sType) ||
                                        VariableType.FLOAT.name().equals(sType)) {
                                    isNumericType = true;
                                    bUpperCase = false;
                                }
                                hmTypeVariables.put(sName, sType);
                                VariableTypeResolver variableTypeResolver = SpringContext.getBean(VariableTypeResolver.class);
                                // Array-typed variables with an active flag are table variables;
                                // in one-row mode they are aggregated, and multiselect ones are
                                // tracked separately.
                                if (variableTypeResolver.guessType(dataField) instanceof ArrayType && sActive != null) {
                                    isTableVariable = true;
                                    tableVariables.add(sName);
                                    if(resultsInOneRow) {
                                        displayedInOneRowTableVariables.add(sName);
                                    }
                                    final ExtendedAttribute multiselectAttribute = dataField.getExtendedAttributes()
                                            .getFirstExtendedAttributeForName("MULTISELECT");
                                    if (multiselectAttribute != null && Boolean.parseBoolean(multiselectAttribute.getVValue())) {
                                        multiselectVariables.add(sName);
                                    }
                                }

                                // SUBTYPE refines how a string variable is filtered, formatted and
                                // sorted.
                                if (variableExtendedAttributes.containsElement("SUBTYPE")) {

                                    ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
                                    sSubType = ea.getVValue();
                                    log.info("SubType: " + sSubType);

                                    // String variables with an INTEGER or FLOAT subtype are
                                    // remembered for numeric sorting; when a value is given, sType
                                    // is switched and isCastQuery set so the numeric filter
                                    // builders are used.
                                    if (sType.equals(VariableType.STRING.name())) {
                                        if (sSubType.equals(VariableType.INTEGER.name())) {
                                            numericTableVariables.put(sName, VariableType.INTEGER.name());
                                            bUpperCase = false;
                                        } else if (sSubType.equals(VariableType.FLOAT.name())) {
                                            numericTableVariables.put(sName, VariableType.FLOAT.name());
                                            bUpperCase = false;
                                        }

                                        if (sSubType.equals(VariableType.INTEGER.name()) &&     //CAST query
                                                (StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2))) {
                                            sType = VariableType.INTEGER.name();
                                            isCastQuery = true;
                                            bUpperCase = false;
                                        } else if (sSubType.equals(VariableType.FLOAT.name()) &&
                                                (StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2))) {
                                            sType = VariableType.FLOAT.name();
                                            isCastQuery = true;
                                            bUpperCase = false;
                                        }
                                    }
                                    hmSubTypeVariables.put(sName, sSubType);
                                }

                                // EXTYPE is kept for formatting; the value USERNAME makes the
                                // result loop show full names.
                                if (variableExtendedAttributes.containsElement("EXTYPE")) {
                                    ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("EXTYPE");
                                    hmExTypeVariables.put(sName, ea.getVValue());
                                }

                                String[] valuesArray = null;

                                // VALUES holds the list entries one per line; single quotes are
                                // escaped with a backslash before splitting.
                                if (variableExtendedAttributes.containsElement("VALUES")) {
                                    ExtendedAttribute attribute = variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");

                                    String values = attribute.getVValue();

                                    valuesArray = values.replaceAll("'", "\\\\'").split("\n");
                                }

                                // Placeholder values are resolved before any quoting or numeric
                                // preparation below.
                                sValue = CoreTools.setValuesForDefaults(sValue, sUserName);
                                sValue2 = CoreTools.setValuesForDefaults(sValue2, sUserName);

                                //Listy z wyszukiwaniem dokladnym
                                if (StringUtils.isNotBlank(sValue) && (sSubType.equals(VariableType.LISTBOX.name()) || sSubType.equals(VariableType.LISTBOX_NO_FILTER.name()))
                                        && !exactSearch
                                        && !isUserOrRoleList(valuesArray)) {

                                    // For plain listboxes, unless exact search is on system-wide
                                    // or the list is a user or role list, each semicolon-separated
                                    // value is wrapped in double quotes, so "A;B" becomes
                                    // "\"A\";\"B\"".
                                    sValue = Arrays.stream(sValue.split(";"))
                                            .map(AdvanceProcessSearcherContractorsFeature::buildExactValue)
                                            .collect(Collectors.joining(";"));
                                } else if (StringUtils.isNotBlank(sValue) && (sSubType.equals(VariableType.LISTBOX_EDIT.name()) || sSubType.equals(VariableType.LISTBOX_EDIT_NO_FILTER.name()))
                                        && !exactSearch
                                        && !isUserOrRoleList(valuesArray)) {

                                    // For editable listboxes only values that appear in the list
                                    // entries are quoted; typed text is left as entered.
                                    List<String> valuesList = Arrays.stream(valuesArray).toList();

                                    sValue = Arrays.stream(sValue.split(";"))
                                            .map(value -> valuesList.contains(value) ? buildExactValue(value) : value)
                                            .collect(Collectors.joining(";"));

                                } else if (StringUtils.isNotBlank(sValue)
                                        && isDataChooserSearchVariable(dataField, sSubType)
                                        && !exactSearch) {
                                    // Data chooser values are quoted only when they match one of
                                    // the combo values sent with the form.
                                    List<String> comboValuesList = resolveDataChooserComboValues(criteria);
                                    if (CollectionUtils.isNotEmpty(comboValuesList)) {
                                        sValue = Arrays.stream(sValue.split(";"))
                                                .map(value -> comboValuesList.contains(value) ? buildExactValue(value) : value)
                                                .collect(Collectors.joining(";"));
                                    }
                                }

                                // Strings are typed STRING; a DATE subtype filters as a date
                                // range, anything else as text.
                                if (sType.compareToIgnoreCase(VariableType.STRING.name()) == 0) {
                                    if (sActive != null) {
                                        scalars.put(sName, StandardBasicTypes.STRING);
                                    }
                                    if (sSubType.compareToIgnoreCase(VariableType.DATE.name()) == 0) {
                                        if (StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) {
                                            whereStatment2 = DBUtils.creatWhere2DateValuesStatement(whereStatment2,
                                                    tablePrefixedName, sValue, sValue2);
                                        }
                                    } else {
                                        if (searchMode.equals(SearchMode.RANGE) || StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2) && !searchMode.equals(SearchMode.SINGLE)) {
                                            whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2, tablePrefixedName, sValue, sValue2);
                                        } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                            whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, tablePrefixedName, sValue,
                                                    bUpperCase, true);
                                        }
                                    }
                                } else if (sType.compareToIgnoreCase(VariableType.DATETIME.name()) == 0) {
                                    // Datetime values are read as strings and filtered as a date
                                    // range.
                                    if (sActive != null) {
                                        scalars.put(sName, StandardBasicTypes.STRING);
                                    }
                                    if (StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) {
                                        whereStatment2 = DBUtils.creatWhere2DateValuesStatement(whereStatment2,
                                                tablePrefixedName, sValue, sValue2);
                                    }
                                } else if (sType.compareToIgnoreCase(VariableType.FLOAT.name()) == 0) {
                                    // Table variables are typed STRING because the value may be
                                    // several numbers joined with semicolons; scalar floats are
                                    // typed DOUBLE.
                                    if (sActive != null && isTableVariable) {
                                        scalars.put(sName, StandardBasicTypes.STRING);
                                    } else if (sActive != null) {
                                        scalars.put(sName, StandardBasicTypes.DOUBLE);
                                    }
                                    if (StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) {

                                        // Removes spaces and fixes the decimal separator for the
                                        // target database; see prepareNumericSearchValue.
                                        sValue = prepareNumericSearchValue(sValue, isCastQuery, searchMode);
                                        sValue2 = prepareNumericSearchValue(sValue2, isCastQuery, searchMode);


                                        // The cast path handles string variables with a numeric
                                        // subtype and numeric types outside RANGE mode; a numeric
                                        // type in RANGE mode falls through to the numeric range
                                        // builder.
                                        if (isCastQuery || (isNumericType && !searchMode.equals(SearchMode.RANGE))) { //CAST query
                                            if (searchMode.equals(SearchMode.RANGE)) {
                                                whereStatment2 = DBUtils.creatWhereCasting2DoubleValuesStatement(whereStatment2,
                                                        tablePrefixedName, sValue, sValue2);
                                            } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2)) {
                                                whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2,
                                                        tablePrefixedName, sValue, sValue2);
                                            } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                                if (isCastQuery) {
                                                    whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2,
                                                            tablePrefixedName, sValue, bUpperCase, true);
                                                } else {
                                                    whereStatment2 = DBUtils.createWhereStatement(whereStatment2, tablePrefixedName,
                                                            sValue, bUpperCase, true, true);
                                                }
                                            }
                                        } else {
                                            // Plain numeric columns in RANGE mode are compared as
                                            // numbers between the two values.
                                            whereStatment2 = DBUtils.creatWhere2NumericValuesStatement(whereStatment2,
                                                    tablePrefixedName, sValue, sValue2);
                                        }
                                    }
                                } else if (sType.compareToIgnoreCase(VariableType.INTEGER.name()) == 0) {
                                    // Integers follow the float branch with LONG instead of DOUBLE
                                    // and the integer casting builder.
                                    if (sActive != null && isTableVariable) {
                                        scalars.put(sName, StandardBasicTypes.STRING);
                                    } else if (sActive != null) {
                                        scalars.put(sName, StandardBasicTypes.LONG);
                                    }
                                    if (StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) {
                                        sValue = prepareNumericSearchValue(sValue, isCastQuery, searchMode);
                                        sValue2 = prepareNumericSearchValue(sValue2, isCastQuery, searchMode);

                                        if (isCastQuery || (isNumericType && !searchMode.equals(SearchMode.RANGE))) {  //CAST query
                                            if (searchMode.equals(SearchMode.RANGE)) {
                                                whereStatment2 = DBUtils.creatWhereCasting2IntegerValuesStatement(whereStatment2,
                                                        tablePrefixedName,
                                                        sValue, sValue2);
                                            } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2)) {
                                                whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2,
                                                        tablePrefixedName, sValue, sValue2);
                                            } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                                if (isCastQuery) {
                                                    whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2,
                                                            tablePrefixedName, sValue, bUpperCase, true);
                                                } else {
                                                    whereStatment2 = DBUtils.createWhereStatement(whereStatment2, tablePrefixedName,
                                                            sValue, bUpperCase, true, true);
                                                }
                                            }
                                        } else {
                                            whereStatment2 = DBUtils.creatWhere2NumericValuesStatement(whereStatment2,
                                                    tablePrefixedName, sValue, sValue2);
                                        }
                                    }
                                } else if (sType.compareToIgnoreCase(VariableType.BOOLEAN.name()) == 0) {
                                    // Booleans are selected as strings and compared through the
                                    // boolean builder.
                                    if (sActive != null) {
                                        scalars.put(sName, StandardBasicTypes.STRING);
                                    }
                                    if (StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) {
                                        whereStatment2 = DBUtils.createWhere2BooleanValuesStatement(whereStatment2,
                                                tablePrefixedName, sValue, sValue2);
                                    }
                                } else {
                                    // Any other type is selected and filtered as text.
                                    if (sActive != null) {
                                        scalars.put(sName, StandardBasicTypes.STRING);
                                    }

                                    if (searchMode.equals(SearchMode.RANGE) || StringUtils.isNotBlank(sValue) && StringUtils.isNotBlank(sValue2) && !searchMode.equals(SearchMode.SINGLE)) {
                                        whereStatment2 = DBUtils.createWhereTwoStringValuesStatement(whereStatment2, tablePrefixedName, sValue, sValue2);
                                    } else if (!searchMode.equals(SearchMode.RANGE) && StringUtils.isNotBlank(sValue)) {
                                        whereStatment2 = DBUtils.CreatWhereStatement(whereStatment2, tablePrefixedName, sValue, bUpperCase, true);
                                    }
                                }
                            }
                            // In one-row mode table variables are aggregated in the outer select
                            // instead of being grouped; every other shown variable joins the
                            // group-by.
                            if (sActive != null && resultsInOneRow && isTableVariable) {
                                outerSelectAliasesConcatenated
                                        .put(sName, NativeDatabase.getImplementation().getSelectPartForTableVariableAdvancedSearch(sName, isActivitySearch, true));
                            } else if (sActive != null) {
                                groupByColumns.add(tablePrefixedName);
                            }
                        }
                    }
                }
                i++;
            }

            // Copy made effectively final for the lambdas below and in the result loop.
            Map<String, String> finalColumnIdToTableIdMap = columnIdToTableIdMap;
            // True when none of the one-row variables belongs to a global table or is multiselect;
            // also true when there are none.
            boolean onlyNonGlobalTables = displayedInOneRowTableVariables
                    .stream()
                    .noneMatch(variable ->
                        finalColumnIdToTableIdMap.containsKey(variable) || multiselectVariables.contains(variable));

            // On Oracle with only such variables, the outer expressions are rebuilt with the
            // activity flag forced on and the last flag off.
            if (isOracle && onlyNonGlobalTables) {
                displayedInOneRowTableVariables.forEach(variableName -> outerSelectAliasesConcatenated.put(
                        variableName,
                        NativeDatabase.getImplementation().getSelectPartForTableVariableAdvancedSearch(variableName, true, false))
                );
            }

            // Outside MSSQL the index table id is selected as well, since the inner group-by for
            // one-row queries includes it.
            if (!displayedInOneRowTableVariables.isEmpty() && !isMSSQL) {
                selectStatement = selectStatement.trim();

                if (!selectStatement.endsWith(",")) {
                    selectStatement += ",";
                }

                selectStatement += " " + sIdxProcessTable + ".id, ";
            }

            // Removes a trailing comma so the next part can be appended with its own separator.
            selectStatement = StringUtils.removeEnd(selectStatement.trim(), ",");

            // delegationsCount tells which rows need a delegation lookup;
            // collectUsersAndActivitiesFromResult reads it as an Integer.
            if (isActivitySearch) {
                selectStatement += " , " +
                        "(select count(*) from pm_delegatedactivities where pm_delegatedactivities.activityid = activities.id) as delegationsCount ";
                scalars.put("delegationsCount", StandardBasicTypes.INTEGER);
            }

            // Outside exports the task user column is always added when activities are joined,
            // which the link code relies on; exports add it only when the task user is shown.
            if (bTaskTableUse && (!isExport || isTaskUserPresent)) {
                if (onlyClosedTaskCriteria(searchCriteria.get("taskStateSelect"))) {
                    selectStatement = selectStatement + ", " + hmTaskVariables.get("taskUser") + " as taskUser ";
                } else {
                    selectStatement = selectStatement + ", " + NativeDatabase.getImplementation().getSelectPartForAdvancedSearchContractor();

                }
                scalars.put("taskUser", StandardBasicTypes.STRING);
                groupByColumns.add(hmTaskVariables.get("taskUser"));
            }

            // Keeps only activities whose performer column is null.
            if (fromStatement.contains("activities")) {
                whereStatment = whereStatment + excludeActivitiesStoringSubProcesses();
            }

            // Drops the trailing comma, so 'defA','defB', becomes 'defA','defB'; the list cannot
            // be empty because of the earlier return.
            if (true == checkRights) {
                whereStatment = whereStatment + " and processdefinitions.processdefinitionid in ("
                        + accessibleProcesses.deleteCharAt(
                        accessibleProcesses.length() - 1
                ).toString() + ")";
            }

            String groupByClause = "";
            String innerGroupBy = "";

            // Table variables are aggregated only in one-row mode and only when at least one such
            // variable was shown.
            boolean isTableVariableInOneRowQuery = resultsInOneRow && !displayedInOneRowTableVariables.isEmpty();

            String pmIdxTableName = sIdxProcessTable + ".";

            // The outer group-by covers every non-aggregated alias, and the inner group-by covers
            // the plain columns plus the index table id and each aggregated column, without
            // duplicates.
            if (isTableVariableInOneRowQuery) {

                List<String> aliases = new ArrayList<>();

                // Aliases without an aggregate are copied into the outer select as they are, so
                // the outer select lists every scalar.
                scalars.keySet().forEach(key -> {
                    if (!outerSelectAliasesConcatenated.containsKey(key)) {
                        aliases.add(key);
                        outerSelectAliasesConcatenated.put(key, key);
                    }
                });

                groupByClause = " GROUP BY " + String.join(", ", aliases) + " ";

                List<String> displayedInOneRowGroupByClause = new ArrayList<>();
                if (!displayedInOneRowTableVariables.isEmpty()) {
                    displayedInOneRowGroupByClause.add(pmIdxTableName + "id");
                    displayedInOneRowGroupByClause.addAll(
                            displayedInOneRowTableVariables
                                    .stream()
                                    .map(variable -> pmIdxTableName + variable)
                                    .toList()
                    );
                }

                innerGroupBy = " GROUP BY " + Stream
                        .concat(
                                groupByColumns
                                        .stream(),
                                displayedInOneRowGroupByClause.stream()
                        )
                        .distinct()
                        .collect(Collectors.joining(", "));

            } else {
                groupByClause = " GROUP BY " + String.join(", ", groupByColumns) + " ";
            }

            String innerSelect = "";

            // Decides whether the inner select gets a WHERE clause at all.
            boolean whereStatementsAreNotEmpty = whereStatementsAreNotEmpty(whereStatment, whereStatment2);

            if (whereStatementsAreNotEmpty) {
                innerSelect = "SELECT " + selectStatement + " FROM " + fromStatement
                        + "WHERE " + whereStatment + whereStatment2;
                // On MSSQL the inner group-by is applied here because the inner select is later
                // wrapped in a common table expression.
                if (isMSSQL && !displayedInOneRowTableVariables.isEmpty()) {
                    innerSelect += innerGroupBy;
                }
            } else {
                innerSelect = " SELECT " + selectStatement + " FROM " + fromStatement;
            }


            String mssqlCommonTableExpressionTemplate = "";
            Map<String, String> ctes = new HashMap<>();
            String outerQueryTemplate = "";

            if (isTableVariableInOneRowQuery) {
                // MSSQL builds one common table expression per definition, with a <CTENAME>
                // placeholder filled per subflow, and counts over the grouped outer select.
                if (isMSSQL) {

                    // Activity searches filter on the activity status table inside the expression,
                    // since the outer count does not see the activity columns.
                    if (innerSelect.contains("activities.id as activityid")) {

                        innerSelect = "SELECT sQ1.* FROM( " + innerSelect + " ) sQ1 ";

                        // Keeps activities with no status row or with a newest status whose type
                        // is not 1; the dialect supplies the literal for true.
                        innerSelect = innerSelect
                                + " left outer join pm_activity_status pma1 on(sQ1.procid=pma1.process_id and sQ1.activityid=pma1.activity_id) where (pma1.status_is_newest is null or pma1.status_is_newest=";

                        innerSelect = innerSelect + HibernateUtil.getDialect().toBooleanValueString(true);

                        innerSelect = innerSelect + ") and (pma1.status_type is null or pma1.status_type<>1)";

                    }

                    // The column list of the expression is the scalar key list, in insertion
                    // order.
                    mssqlCommonTableExpressionTemplate = "<CTENAME>( " + scalars.keySet().stream().collect(Collectors.joining(", ")) + ") AS ("
                            + innerSelect + ")";

                    ctes.put("Results_CTE", mssqlCommonTableExpressionTemplate);

                    // '<nr>' labels each UNION branch; subflow copies replace it with their index
                    // so two branches with the same count are not merged by UNION.
                    sQuery = " SELECT '<nr>' as nr, count(*) as count FROM ( ";

                    outerQueryTemplate = " SELECT " + outerSelectAliasesConcatenated
                            .values()
                            .stream()
                            .collect(Collectors.joining(", ")) + " FROM <CTENAME> as result";

                    sQuery += outerQueryTemplate.replace("<CTENAME>", "Results_CTE") + groupByClause + ") result";

                } else {

                    // Other databases group the inner rows, then aggregate them in an outer
                    // select, and count the grouped result.
                    if (whereStatementsAreNotEmpty) {
                        innerSelect += innerGroupBy;
                    }

                    sQuery = "SELECT '<nr>' as nr, count(*) as count FROM ( " +
                            "SELECT " + outerSelectAliasesConcatenated
                            .values()
                            .stream()
                            .collect(Collectors.joining(", ")) + " FROM ( " + innerSelect + ") result"
                            + groupByClause +
                            ") sQ1";

                }
            } else {

                // Without aggregation the grouped inner select is counted directly.
                if (whereStatementsAreNotEmpty) {
                    innerSelect += innerGroupBy;
                }

                sQuery = "SELECT '<nr>' as nr, count(*) as count FROM ( " + innerSelect + groupByClause + ") sQ1";

            }


            // For activity searches the count joins the status table to the sQ1 alias with the
            // same rule as above.
            if (sQuery.contains("activities.id as activityid")) {
                sQuery = sQuery + " left outer join pm_activity_status pma1 on(sQ1.procid=pma1.process_id and sQ1.activityid=pma1.activity_id) where (pma1.status_is_newest is null or pma1.status_is_newest=";
                sQuery = sQuery + HibernateUtil.getDialect().toBooleanValueString(true);
                sQuery = sQuery + ") and (pma1.status_type is null or pma1.status_type<>1)";
            }

            // Each subflow that defines every used variable gets a copy of the count with the
            // parent definition id replaced; for counts 5 and 5 the labels keep both branches, and
            // the sum below gives 10.
            boolean shouldCount = false;
            String sSubQuery = sQuery;
            for (int j = 0; j < vSubProcesses.size(); j++) {
                String sSubProc = vSubProcesses.get(j);
                if (shouldAddSubflow(sSubProc, usedProcessVariables)) {
                    if (StringUtils.isNotBlank(mssqlCommonTableExpressionTemplate)) {
                        String cteName = "Result_CTE_" + j;
                        // On MSSQL each subflow gets its own named expression instead of a textual
                        // copy of the count query.
                        ctes.put(cteName, mssqlCommonTableExpressionTemplate.replace(sProcessDefId, sSubProc).replace("<nr>", "" + j));
                    } else {
                        // Replaces every occurrence of the parent definition id in the SQL text.
                        String sNewSubQuery = sSubQuery.replace(sProcessDefId, sSubProc);
                        sNewSubQuery = sNewSubQuery.replace("<nr>", "" + j);

                        sQuery += " UNION " + sNewSubQuery;
                    }
                    shouldCount = true;
                } else {
                    log.warn("subflow with id = " + sSubProc + " does not contain all variables from parent process.");
                }
            }

            // With subflow branches the per-branch counts are summed into one count.
            if (shouldCount && StringUtils.isBlank(mssqlCommonTableExpressionTemplate)) {
                sQuery = "select sum(count) as count from ( " + sQuery + " ) subQuery ";
            } else if (StringUtils.isNotBlank(mssqlCommonTableExpressionTemplate)) {
                String finalGroupByClause = groupByClause;
                String finalOuterQueryTemplate = outerQueryTemplate;

                // MSSQL counts the UNION of the outer selects over every named expression,
                // prefixed by a single WITH clause listing them.
                String innerSelectPart = ctes.keySet().stream().map(key -> finalOuterQueryTemplate.replace("<CTENAME>", key)
                        + finalGroupByClause).collect(Collectors.joining(" UNION "));

                String ctePart = "WITH " + ctes.entrySet().stream().map(entry ->
                        entry.getValue().replace("<CTENAME>", entry.getKey())
                ).collect(Collectors.joining(", "));

                sQuery = ctePart + "SELECT COUNT(*) AS COUNT FROM ( " + innerSelectPart + ") result";
            }

            // The count query always goes into vQuery first, before any early return.
            vQuery.add(sQuery);
            // Count-only callers get null and read the count SQL from vQuery.
            if (onlyCount) {
                return null;
            }


            if (isTableVariableInOneRowQuery) {
                if (isMSSQL) {
                    // On MSSQL the limit is applied in SQL to limit plus offset rows and the query
                    // is later read with offset only; for limit 20 and offset 40 the SQL returns
                    // 60 rows and the first 40 are skipped.
                    String limitQuery = " SELECT " + outerSelectAliasesConcatenated
                            .values()
                            .stream()
                            .collect(Collectors.joining(", ")) + " FROM( ";

                    String outerQuery = limit > 0
                            ? NativeDatabase.getImplementation().getLimitQuery(limitQuery, limit + offset)
                            : limitQuery;

                    sQuery = outerQuery + outerQueryTemplate.replace("<CTENAME>", "Results_CTE") + groupByClause;
                } else {

                    // Other databases aggregate over the inner rows ordered by process id.
                    sQuery = "SELECT " + outerSelectAliasesConcatenated
                            .values()
                            .stream()
                            .collect(Collectors.joining(", ")) + " FROM ( " + innerSelect + " order by processes.id) result"
                            + groupByClause;
                }
            } else {
                // Without aggregation the row query is the grouped inner select.
                sQuery = innerSelect + groupByClause;
            }

            // Sorts the criteria into display order only after the SQL is built, since the
            // branches above depend on form order.
            AdvanceVariableListComp avc = new AdvanceVariableListComp();
            Collections.sort(alVariableList, avc);

            // Subflow copies for the row query follow the same compatibility rule as for the
            // count.
            sSubQuery = sQuery;
            for (int j = 0; j < vSubProcesses.size(); j++) {
                String sSubProc = vSubProcesses.get(j);
                if (shouldAddSubflow(sSubProc, usedProcessVariables)) {
                    if (StringUtils.isNotBlank(mssqlCommonTableExpressionTemplate)) {
                        String cteName = "Result_CTE_" + j;
                        sQuery += " UNION " + outerQueryTemplate.replace(sProcessDefId, sSubProc).replace("<CTENAME>", cteName) + groupByClause;
                    } else {
                        String sNewSubQuery = sSubQuery.replace(sProcessDefId, sSubProc);
                        sQuery += " UNION " + sNewSubQuery;
                    }
                } else {
                    log.warn("subflow with id = " + sSubProc + " does not contain all variables from parent process.");
                }
            }

            // Wraps the whole union so the activity status rule applies to every branch.
            if (sQuery.contains("activities.id as activityid")) {
                sQuery = "select v1.* from (" + sQuery + ") v1 left outer join pm_activity_status pma1 on(v1.procid=pma1.process_id and v1.activityid=pma1.activity_id) where (pma1.status_is_newest is null or pma1.status_is_newest=";
                sQuery += HibernateUtil.getDialect().toBooleanValueString(true);
                sQuery += ") and (pma1.status_type is null or pma1.status_type<>1)";
            }

            // On MSSQL the WITH clause is put in front and the subquery opened by the limit select
            // is closed.
            if (StringUtils.isNotBlank(mssqlCommonTableExpressionTemplate)) {
                String ctePart = "WITH " + ctes.entrySet().stream().map(entry ->
                        entry.getValue().replace("<CTENAME>", entry.getKey())
                ).collect(Collectors.joining(", "));

                sQuery = ctePart + sQuery + " ) result";
            }

            // Only columns present in scalars may be sorted, so hidden criteria cannot enter the
            // ORDER BY.
            List<AdvanceVariableForm> sortableVariables = alVariableList.stream()
                    .filter(form -> scalars.containsKey(form.getName()))
                    .collect(Collectors.toList());
            // A sort request on a column that was not selected is ignored by passing order type 0.
            int sortOrderType = scalars.containsKey(sSortColumnName) ? iSortOrderType : 0;
            sQuery += createOrderByClause(numericTableVariables, sortableVariables, sortOrderType, sSortColumnName, isActivitySearch, bsortResults, displayedInOneRowTableVariables);
            log.info("Query: " + sQuery);

            // Query-only callers get null and find the count and row SQL in vQuery, in that order.
            if (onlyQuery) {
                vQuery.add(sQuery);
                return null;
            }

            // Result columns are read by name and converted using the types in scalars.
            SimpleQuery simpleQuery = new SimpleQuery(sQuery, scalars);
            List<Map<String, Object>> resultList;
            // A cancelled search fails before the query runs; the running flag is set only while
            // the query executes and is reset in the finally block.
            if (cancellationHandler != null) {
                cancellationHandler.throwIfCancelled();
                cancellationHandler.setRunningQuery(true);
            }
            try {
                // The MSSQL query already holds its limit, so only the offset is applied here.
                if (StringUtils.isNotBlank(mssqlCommonTableExpressionTemplate)) {
                    resultList = simpleQuery.list(offset, 0);
                } else {
                    resultList = simpleQuery.list(offset, limit);
                }
            } catch (QueryTimeoutException e) {
                // A query timeout is reported as a cancellation, which the outer catch rethrows
                // rather than turning it into null.
                throw new SearchCancelledException(
                        String.format("Search data for id [%s] has been cancelled",
                                cancellationHandler != null ? cancellationHandler.getSearchId() : null),
                        e);
            } finally {
                if (cancellationHandler != null) {
                    cancellationHandler.setRunningQuery(false);
                }
            }

            ArrayList<AdvanceSearchResult> alResult = new ArrayList<>();

            // Format used for process and task start and finish dates.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
            // Per-search caches: delete rights by definition and package id and version by
            // definition.
            HashMap<String, Integer> processRemovalRights = new HashMap<>();
            Map<String, Map<String, String>> packageWithVersionByProcess = new HashMap<>();

            // Delegations are loaded once for all rows, and only when the task user is shown;
            // otherwise the map stays null.
            Map<String, Map<String, List<DelegatedActivity>>> delegationActivities = isTaskUserPresent ? wrapDelegationActivities(getDelegations(resultList)) : null;

            for (Map<String, Object> resultRow : resultList) {

                // Per row: table id, then variable id, then its list of semicolon-separated
                // values, used for squashing repeated table rows.
                Map<String, Map<String, List<String>>> tableVariablesValues = new HashMap<>();

                AdvanceSearchResult advanceSearchResult = new AdvanceSearchResult();

                String procid = (String) resultRow.get("procid");
                String procDefId = (String) resultRow.get("procDefId");

                String activityid = "";
                String activityDefId = "";
                Date taskStart = null;

                // State name used for finish dates: the task state when selected, else the process
                // state, else an empty string.
                String sProcessTaskState = (String) resultRow.get("taskStateSelect");
                if (sProcessTaskState == null) {
                    sProcessTaskState = (String) resultRow.get("procStateSelect");
                }

                if (sProcessTaskState == null) {
                    sProcessTaskState = "";
                }

                advanceSearchResult.setProcessId(procid);
                advanceSearchResult.setProcessDefinitionId(procDefId);

                // Activity columns are read without null checks because they are selected whenever
                // activities are joined.
                if (bTaskTableUse) {
                    activityid = (String) resultRow.get("activityid");
                    advanceSearchResult.setActivityId(activityid);
                    activityDefId = (String) resultRow.get("activitydefinitionid");
                    advanceSearchResult.setActivityDefinitionId(activityDefId);
                    taskStart = new Date(((Long) resultRow.get("taskStart")).longValue());
                    long taskState = (long) resultRow.get("taskState");
                    // A not-started activity is marked new when it started within the configured
                    // number of minutes; with 30 minutes, one started 10 minutes ago is new.
                    if (ActivityState.NOT_STARTED.getStateNumber() == taskState) {
                        long minTime = DateTime.now().minusMinutes(SystemProperties.getLong(DefinedSystemParameter.NEW_ACTIVITY_TIME_MINUTES).intValue()).getMillis();
                        advanceSearchResult.setNewActivity(taskStart.getTime() > minTime);
                    }
                }

                // The package is looked up by definition id once and then by its cached id and
                // version.
                org.enhydra.shark.xpdl.elements.Package pack;

                advanceSearchResult.setUserName(sUserName);
                if (packageWithVersionByProcess.containsKey(procDefId)) {
                    Map<String, String> packageInfo = packageWithVersionByProcess.get(procDefId);
                    pack = XpdlPackageManager.getInstance().getPackage(packageInfo.get("packageId"),
                            packageInfo.get("packageVersion"));
                } else {
                    pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(procDefId);
                    packageWithVersionByProcess.put(procDefId,
                            ImmutableMap.of("packageId", pack.getId(), "packageVersion", pack.getInternalVersion()));
                }
                WorkflowProcess wfProcess = pack.getWorkflowProcess(procDefId);

                // Reuses i as the column index within the row.
                for (i = 0; i < alVariableList.size(); i++) {
                    AdvanceSearchResult.AdvanceVariable variable = null;
                    AdvanceVariableForm var = alVariableList.get(i);
                    // Columns fetched only for squashing are formatted here but not added to the
                    // output unless they are also shown.
                    boolean onlyForProcessing = additionalTableVariables.contains(var.getName());
                    boolean isActive = var.getActive() != null && var.getActive().compareToIgnoreCase("on") == 0;
                    if (isActive || onlyForProcessing) {
                        String sName = var.getName();
                        String displayValue = "";

                        // Display type from the subtype when present, otherwise from the basic
                        // type; it defaults to text.
                        String sType = "text";

                        // Starts from the variable's extended type; deadline and user columns
                        // override it below.
                        AdvanceSearchVariableType advanceSearchVariableType = AdvanceSearchVariableType.getFromExtendedType(hmExTypeVariables.get(sName));
                        String sSubType2 = hmSubTypeVariables.get(sName);
                        if (StringUtils.isNotEmpty(sSubType2)) {
                            if (sSubType2.equalsIgnoreCase(VariableType.DATE.name())) {
                                sType = "date";
                            } else if ((sSubType2.equalsIgnoreCase(VariableType.AMOUNT.name()))
                                    || (sSubType2.equalsIgnoreCase(VariableType.FLOAT.name()))) {
                                sType = "float";
                            } else if (sSubType2.equalsIgnoreCase(VariableType.INTEGER.name())) {
                                sType = "integer";
                            }
                        } else {
                            String sType2 = hmTypeVariables.get(sName);
                            if (StringUtils.isNotEmpty(sType2)) {
                                if (sType2.equalsIgnoreCase(VariableType.INTEGER.name())) {
                                    sType = "integer";
                                }
                                if (sType2.equalsIgnoreCase(VariableType.FLOAT.name())) {
                                    sType = "float";
                                } else if (sType2.equalsIgnoreCase(VariableType.DATE.name())) {
                                    sType = "date";
                                } else if (sType2.equalsIgnoreCase(VariableType.DATETIME.name())) {
                                    sType = "datetime";
                                } else if (sType2.equalsIgnoreCase(VariableType.BOOLEAN.name())) {
                                    sType = "boolean";
                                }
                            }
                        }

                        try {
                            Object value = resultRow.get(sName);
                            // Screen results get HTML-escaped strings with CRLF turned into line
                            // breaks; exports keep raw text.
                            if (value instanceof String && !isExport) {
                                value = StringEscapeUtils.escapeHtml4(String.valueOf(value)).replace("\r\n", "<br>");
                            }
                            String sValue = value != null ? String.valueOf(value) : "";

                            // Long values are deadlines, the four date columns, or numeric
                            // variables formatted through their data field.
                            if (value instanceof Long) {
                                if (sName.compareTo("taskDeadline") == 0 || sName.compareTo("processDeadline") == 0) {
                                    long currentTime = (new Date()).getTime();
                                    // Finished items, with state above 1000005, are measured from
                                    // their finish time and use the _close value when it was
                                    // selected.
                                    Long state = sName.equals("processDeadline") ? (Long) resultRow.get("deadlineprocstate") : (Long) resultRow.get("deadlinetaskstate");
                                    if (state > 1000005) {
                                        currentTime = (sName.equals("processDeadline")) ? (Long) resultRow.get("procFinish") : (Long) resultRow.get("taskFinish");
                                        if (resultRow.containsKey(sName + "_close")) {
                                            value = resultRow.get(sName + "_close");
                                        }
                                    }
                                    // Values beyond plus or minus 4,000,000,000,000 ms get the
                                    // fixed text "brak" instead of a number.
                                    float deadlineTime = ((Long) value);
                                    if (deadlineTime < -4000000000000f || deadlineTime > 4000000000000f) {
                                        displayValue = "brak";
                                    } else {
                                        sValue = String.valueOf(deadlineTime);
                                        // Milliseconds to days rounded to two decimals;
                                        // 129,600,000 ms gives 1.5.
                                        float deadlineInDays = (deadlineTime / 1000f / 3600f / 24f);
                                        deadlineInDays = ((float) Math.round(deadlineInDays * 100f)) / 100f;

                                        // The number of free days is the whole day count minus the
                                        // working days from FreeDaysHelper, and the deadline is
                                        // shown both in days and without those free days; with 3.4
                                        // days and 2 working days, ceil gives 4 minus 2, so 2 free
                                        // days and the text "3.4 (1.4)".
                                        float deadlinePeriod = currentTime - deadlineTime;
                                        long freeDaysInDeadlinePeriod = 0;
                                        if (deadlineInDays < 0) {
                                            long workingDays = FreeDaysHelper.getWorkingDays(currentTime, (long) (deadlinePeriod));
                                            freeDaysInDeadlinePeriod = (long) Math.floor(deadlineInDays) + workingDays;
                                        } else {
                                            long workingDays = FreeDaysHelper.getWorkingDays((long) (deadlinePeriod), currentTime);
                                            freeDaysInDeadlinePeriod = (long) Math.ceil(deadlineInDays) - workingDays;
                                        }
                                        //takes the free days into account:
                                        float deadlineInDaysWithoutFreeDays = (deadlineTime - 86400000L * freeDaysInDeadlinePeriod) / 1000f / 3600f / 24f;
                                        deadlineInDaysWithoutFreeDays = ((float) Math.round(deadlineInDaysWithoutFreeDays * 100f)) / 100f;
                                        //the display value holds the value in days: 'deadlineInDays' and the value in working days: 'deadlineInDaysWithoutFreeDays' (in brackets)
                                        displayValue = String.valueOf(deadlineInDays) + " (" + String.valueOf(deadlineInDaysWithoutFreeDays) + ")";
                                    }

                                    // Deadlines are tagged so the view can render them as
                                    // deadlines.
                                    advanceSearchVariableType = AdvanceSearchVariableType.DEADLINE;
                                } else if (sName.compareTo("procStart") != 0 && sName.compareTo("procFinish") != 0
                                        && sName.compareTo("taskStart") != 0 && sName.compareTo("taskFinish") != 0) {
                                    // Other long values are numeric variables formatted by their
                                    // data field.
                                    displayValue = displayValueBuilder.buildDisplayValue(
                                            wfProcess.getDataField(sName),
                                            getValueToFormat(String.valueOf(value)));
                                } else {
                                    // Finish dates of items still open are shown as n/a with a
                                    // null raw value; others are formatted with the date pattern.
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
                                        // A numeric state below 1000006 means no date yet; a state
                                        // name that does not parse falls to the catch, which
                                        // checks the open prefix instead.
                                        long lState = new Long(sState);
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

                                    if (!bNoDate) {
                                        displayValue = sdf.format(new java.util.Date(((Long) value).longValue()));
                                    }
                                }
                            } else if (value instanceof Double
                                    || VariableType.AMOUNT.name().equals(hmSubTypeVariables.get(sName))
                                    || VariableType.FLOAT.name().equals(hmSubTypeVariables.get(sName))) {
                                // Floats and amounts may be several values joined by semicolons,
                                // each formatted on its own; for example "1,5;2" is formatted as
                                // 1.5 and 2.0.
                                value = value != null ? value : "";
                                DataField dataField = wfProcess.getDataField(sName);
                                displayValue = Arrays.stream(value.toString().split(";"))
                                        .map(partialResult -> displayValueBuilder.buildDisplayValue(dataField, getValueToFormat(partialResult)))
                                        .collect(Collectors.joining(";"));
                            } else if (VariableType.INTEGER.name().equals(hmSubTypeVariables.get(sName))) {
                                // Integer subtypes are split and formatted the same way.
                                value = value != null ? value : "";

                                DataField dataField = wfProcess.getDataField(sName);
                                displayValue = Arrays.stream(value.toString().split(";"))
                                        .map(partialResult -> displayValueBuilder.buildDisplayValue(dataField, getValueToFormat(partialResult)))
                                        .collect(Collectors.joining(";"));
                            } else if (VariableType.BOOLEAN.name().equalsIgnoreCase(sType)) {
                                // Booleans are shown as a yes or no message depending on whether
                                // the raw value equals the database's true literal.
                                displayValue =
                                        NativeDatabase.getImplementation().getBooleanValue(Boolean.TRUE).equals(sValue)
                                                ? MessageHelper.getMessage(
                                                "Tak")
                                                : MessageHelper.getMessage("Nie");
                            } else if (value instanceof String) {
                                displayValue = (String) value;
                            }

                            // Post-processing by column name; display values are translated or
                            // enriched from package resources.
                            if (displayValue == null) {
                                displayValue = "";
                            } else if (sName.compareToIgnoreCase("procStateSelect") == 0) {
                                displayValue = LanguageUtils.changeStateName(displayValue, true);
                            } else if (sName.compareToIgnoreCase("taskStateSelect") == 0) {
                                // Keeps the raw state name so a task finish column handled later
                                // in the same row sees it.
                                sProcessTaskState = displayValue;
                                displayValue = LanguageUtils.changeStateName(displayValue, false);
                            } else if (sName.compareToIgnoreCase("processType") == 0) {
                                // The raw value is a definition id, which is turned into the
                                // translated process name of its package.
                                String packageId = XpdlPackageManager.getInstance()
                                        .getPackageIdByProcessDefinitionId(displayValue);
                                displayValue = xpdl.getString(
                                        XpdlKey.forPackage(packageId).forProcess(displayValue).getKey());
                            } else if (sName.compareToIgnoreCase("procName") == 0) {
                                // The name mask marker is replaced with the translated mask of the
                                // process definition.
                                if (displayValue.contains("process_name_mask")) {
                                    String packageId = XpdlPackageManager.getInstance()
                                            .getPackageIdByProcessDefinitionId(procDefId);
                                    String mainPart = xpdl.getString(XpdlKey.forPackage(packageId)
                                            .forProcess(procDefId)
                                            .forProcessNameMask()
                                            .getKey());
                                    displayValue = displayValue.replace("process_name_mask", mainPart);
                                }
                            } else if (sName.compareToIgnoreCase("procDescr") == 0) {
                                // The description is always taken from package resources, ignoring
                                // the selected text.
                                String packageId = XpdlPackageManager.getInstance()
                                        .getPackageIdByProcessDefinitionId(procDefId);
                                displayValue = xpdl.getString(XpdlKey.forPackage(packageId)
                                        .forProcess(procDefId)
                                        .getKeyDesc());
                            } else if (sName.compareToIgnoreCase("taskName") == 0) {
                                String packageId = XpdlPackageManager.getInstance()
                                        .getPackageIdByProcessDefinitionId(procDefId);
                                displayValue = xpdl.getString(XpdlKey.forPackage(packageId)
                                        .forProcess(procDefId)
                                        .forActivity(activityDefId)
                                        .getKey());
                            } else if (sName.compareToIgnoreCase("taskUser") == 0) {
                                // Adds each user's delegations to the display value; the column
                                // caption is replaced with a fixed message.
                                displayValue = getDisplayValueForTaskUsers(sValue,
                                        delegationActivities.get((String) resultRow.get("activityid")));
                                var.setViewname(MessageHelper.getMessage("Wykonawca"));
                                advanceSearchVariableType = AdvanceSearchVariableType.USER;
                            } else if (sName.compareToIgnoreCase("procInitiator") == 0) {
                                advanceSearchVariableType = AdvanceSearchVariableType.USER;
                            }

                            // USERNAME variables show full names for each semicolon-separated
                            // user, falling back to the raw name.
                            if ("USERNAME".equals(hmExTypeVariables.get(sName))) {
                                displayValue = Arrays.asList(sValue.split(";")).stream()
                                        .map(partialValue -> mapVariableToUserFullName(partialValue))
                                        .collect(Collectors.joining(";"));
                                advanceSearchVariableType = AdvanceSearchVariableType.USER;
                            }
                            boolean isTableVariable = tableVariables.contains(sName);
                            // Aggregated values are split keeping empty parts, and each blank part
                            // becomes a single space, so positions stay aligned across columns of
                            // the same table.
                            if(displayedInOneRowTableVariables.contains(sName)) {

                                // Values are unescaped before splitting and escaped again
                                // afterwards, so escaping is applied to each part.
                                List<String> partialValues = Arrays.stream(
                                        StringEscapeUtils
                                                .unescapeHtml4(displayValue)
                                                .split(";", -1))
                                        .map(partialValue ->
                                                StringUtils.isBlank(partialValue)
                                                        ? " "
                                                        : StringEscapeUtils.escapeHtml4(partialValue))
                                        .collect(Collectors.toList());

                                // Only columns of global tables are collected for squashing.
                                String tableId = columnIdToTableIdMap.get(sName);
                                if (tableId != null) {
                                    if (tableVariablesValues.containsKey(tableId)) {
                                        tableVariablesValues.get(tableId).put(sName, partialValues);
                                    } else {
                                        Map<String, List<String>> tableVariableData = new HashMap<>();
                                        tableVariableData.put(sName, partialValues);
                                        tableVariablesValues.put(tableId, tableVariableData);
                                    }
                                }

                                // A non-global aggregated column holding nothing but a blank value
                                // is shown empty on screen.
                                if(!isExport &&
                                        !tableVariablesValues.containsKey(tableId) &&
                                        (partialValues.isEmpty() || partialValues.size() == 1 && StringUtils.isBlank(partialValues.get(0)))) {


                                    displayValue = "";
                                }
                            }

                            // Built only when formatting succeeded; an exception leaves the
                            // variable null and it is dropped.
                            variable = new AdvanceSearchResult.AdvanceVariable(sName, sValue);
                            variable.setPosition(var.getPosition());
                            variable.setDisplayValue(displayValue);
                            variable.setViewname(var.getViewname());
                            variable.setType(sType);
                            variable.setAdvanceSearchVariableType(advanceSearchVariableType);
                            variable.setTableVariable(isTableVariable);

                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                    // Columns fetched only for processing are never added to the output.
                    if (variable != null && isActive) {
                        advanceSearchResult.getAlVariables().add(variable);
                    }
                }


                // Links and actions are built only for screen results.
                if (!isExport) {

                    StringBuilder redirectionParameters = new StringBuilder();

                    try {
                        // The search id and source from the current request are carried into
                        // action URLs; if getting them throws IllegalStateException the links are
                        // built without them.
                        HttpServletRequest currentRequest = SessionUtils.getCurrentRequest();

                        String searchId = currentRequest.getParameter("searchId");
                        if (StringUtils.isBlank(searchId)) {
                            searchId = (String) currentRequest.getAttribute("searchId");
                        }
                        String source = currentRequest.getParameter("source");

                        // A missing search id is encoded as the text "null".
                        redirectionParameters.append("&").append("searchId").append("=").append(URLEncoder.encode(String.valueOf(searchId), StandardCharsets.UTF_8));

                        if (StringUtils.isNotBlank(source)) {
                            redirectionParameters.append("&").append("source").append("=").append(URLEncoder.encode(source, StandardCharsets.UTF_8));
                        }
                    } catch (IllegalStateException e) {
                        log.debug(e.getLocalizedMessage());
                    }

                    String sLink;

                    // For activities, the execute link needs a state below 1000006 other than
                    // 1000005 and the current user among the assigned users; details are always
                    // offered.
                    if (bTaskTableUse) {
                        long lState = (long) resultRow.get("taskState");

                        // The task user column is always selected for screen results when
                        // activities are joined, so it can be split here.
                        List<String> assignedUsers = getUsersFromRaw((String) resultRow.get("taskUser"));
                        if (lState < 1000006 && assignedUsers.contains(sUserName) && lState != 1000005) {
                            sLink = "<a href=\"ProcesActivity.do?activityId=" + activityid + "&processKey=" + procid
                                    + "&acceptanceSource=view&viewId=" + textViewId + "\">" + oMessage.getString("Wykonaj")
                                    + "</a>";
                            sLink += " | <a href=\"ShowDetailHistory.do?histActivityId=" + activityid + "&ProcessId=" + procid
                                    + "&key=" + processKey.get(activityid) + "&acceptanceSource=view&viewId=" + textViewId
                                    + "\">" + oMessage.getString("Szczegoly") + "</a>";
                            advanceSearchResult.addAction(ViewResultAction.ofOpenActivity(procid, activityid, viewId));
                            advanceSearchResult
                                    .addAction(ViewResultAction.ofShowActivityDetails(procid, activityid, viewId,
                                            processKey.get(activityid)));
                        } else {
                            sLink = "<a href=\"ShowDetailHistory.do?histActivityId=" + activityid + "&ProcessId=" + procid
                                    + "&key=" + processKey.get(activityid) + "&acceptanceSource=view&viewId="
                                    + textViewId + "\">" + oMessage.getString("Szczegoly") + "</a>";
                            advanceSearchResult
                                    .addAction(ViewResultAction.ofShowActivityDetails(procid, activityid, viewId,
                                            processKey.get(activityid)));
                            // State 1000005 gets a resume link and action.
                            if (lState == 1000005) {
                                sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                                        + oMessage.getString("Czy_na_pewno_chcesz_przywrocic")
                                        + "?\"))?"
                                        + "(new AjaxJspTag.PreFunctionUpdateInvoke("
                                        + "{href: \"ResumeActivity.do?ActivityId=" + activityid + "&ProcessId=" + procid + "&viewId="
                                        + textViewId + redirectionParameters.toString() +
                                        "\",  preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true }"
                                        + ")):"
                                        + "(false)'>"
                                        + oMessage.getString("Przywroc_zadanie") + "</a>";
                                advanceSearchResult.addAction(ViewResultAction.ofResumeActivity(procid, activityid));
                            }
                        }

                        // Administrators also get abort and suspend links for states below
                        // 1000005.
                        if (bAdmin && lState < 1000005) {
                            sLink += " | <a href=\"javascript://nop/\" onclick=\"javascript:abortActivity('" + procid + "','"
                                    + activityid + "');\">" + oMessage.getString("Anuluj_zadanie") + "</a>";
                            sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                                    + oMessage.getString("Czy_na_pewno_chcesz_zawiesic")
                                    + "?\"))?"
                                    + "(new AjaxJspTag.PreFunctionUpdateInvoke("
                                    + "{href: \"SuspendActivity.do?ActivityId=" + activityid + "&ProcessId=" + procid + "&viewId="
                                    + textViewId + redirectionParameters.toString()
                                    + "\",  preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true }"
                                    + ")):"
                                    + "(false)'>" + oMessage.getString("Zawies_zadanie") + "</a>";
                            advanceSearchResult.addAction(ViewResultAction.ofAbortActivity(procid, activityid));
                            advanceSearchResult.addAction(ViewResultAction.ofSuspendActivity(procid, activityid));

                        }
                    } else {
                        // For process rows, the delete right is checked once per definition and
                        // cached for later rows.
                        String processTempType = (String) resultRow.get("procDefId");
                        String procTempState = (String) resultRow.get("procTempState");
                        int iRight = -1;

                        // A cached result avoids another right check for the same definition.
                        if (processRemovalRights.get(processTempType) != null) {
                            iRight = processRemovalRights.get(processTempType).intValue();
                        } else {
                       		String rightLevel = RightTreeBuilder.builder()
                                    .system()
                                    .workflow()
                                    .processes()
                                    .delete()
                                    .custom(processTempType)
                                    .build();
                            iRight = Authorization.checkRight(rightLevel,userRights, userGroupRights);
                            processRemovalRights.put(processTempType, iRight);
                        }

                        // Every process row gets a history link with its key.
                        sLink = "<a href=\"ShowProcessHistory.do?ProcessId=" + procid + "&key="
                                + processKey.get(procid) + "\">"
                                + oMessage.getString("Historia") + "</a>";
                        advanceSearchResult
                                .addAction(ViewResultAction.ofShowProcessHistory(procid, processKey.get(procid)));
                        // Only a right result of exactly 0 allows abort, offered for open
                        // processes only, and delete.
                        if (iRight == 0) {
                            if (procTempState != null && procTempState.startsWith("open")) {
                                sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                                        + oMessage.getString("Czy_na_pewno_chcesz_anulowac") + "?\"))?"
                                        + "(new AjaxJspTag.PreFunctionUpdateInvoke("
                                        + "{href: \"AbortProcess.do?ProcessId=" + procid + "&viewId=" + textViewId
                                        + redirectionParameters.toString()
                                        + "\",  preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true }"
                                        + ")):"
                                        + "(false)'>"
                                        + oMessage.getString("Anuluj") + "</a>";
                                advanceSearchResult.addAction(ViewResultAction.ofAbortProcess(procid));

                            }
                            sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                                    + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                                    + "(new AjaxJspTag.PreFunctionUpdateInvoke("
                                    + "{href: \"DeleteProcess.do?ProcessId=" + procid + redirectionParameters.toString()
                                    + "\",  preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true }"
                                    + ")):"
                                    + "(false)'>"
                                    + oMessage.getString("Usun") + "</a>";
                            advanceSearchResult.addAction(ViewResultAction.ofDeleteProcess(procid));
                        }
                    }
                    // Both the HTML link and the action list are set on the result.
                    advanceSearchResult.setSearchLink(sLink);
                }
                // Performers are resolved for every activity row, including exports.
                if (isActivitySearch) {
                    resolvePerformers(resultRow, delegationActivities, advanceSearchResult);
                }

                // For each global table, finds the last index where the row formed by its columns
                // differs from the previous one; the values after it repeat the last distinct row
                // and are cut off below.
                Map<String, Integer> globalTableIdToVariablesLastUniqueIndexToSquashMap = new HashMap<>();

                tableVariablesValues.forEach((tableId, variableIdToValuesMap) -> {

                    // lastValues starts empty, so index 0 always counts as distinct.
                    int lastUniqueIndex = 0;
                    Map<String, String> lastValues = new HashMap<>();

                    List<List<String>> values = variableIdToValuesMap.values().stream().toList();

                    // Each collected table has at least one column list, so the maximum exists.
                    int size = values.stream().map(List::size).reduce(Integer::max).get();

                    for (int index = 0; index < size; index++) {

                        Map<String, String> currentValues = new HashMap<>();

                        for (Map.Entry<String, List<String>> entry : variableIdToValuesMap.entrySet()) {

                            int entrySize = entry.getValue().size();

                            String variableId = entry.getKey();

                            // A column shorter than the others repeats its last value, so only
                            // real changes start a new distinct row.
                            if (entrySize > index) {
                                String variableValue = entry.getValue().get(index);
                                currentValues.put(variableId, variableValue);
                            } else {
                                if (lastValues.containsKey(variableId)) {
                                    String variableValue = lastValues.get(variableId);
                                    currentValues.put(variableId, variableValue);
                                }
                            }
                        }

                        // For a = [x, y, y, y] and b = [1, 2, 2, 2] the rows differ at indexes 0
                        // and 1 only, giving 1.
                        if (!lastValues.equals(currentValues)) {
                            lastValues = currentValues;
                            lastUniqueIndex = index;
                        }
                    }

                    // The last distinct index is stored per table and applied below to every
                    // column of that table.
                    globalTableIdToVariablesLastUniqueIndexToSquashMap.put(tableId, lastUniqueIndex);

                });

                // Applies the cut only to aggregated columns of global tables.
                advanceSearchResult.getAlVariables().forEach(variable -> {
                    if (displayedInOneRowTableVariables.contains(variable.getName()) && finalColumnIdToTableIdMap.containsKey(variable.getName())) {
                        String tableId = finalColumnIdToTableIdMap.get(variable.getName());
                        // When only the first row is distinct, just the first value is shown.
                        if (globalTableIdToVariablesLastUniqueIndexToSquashMap.get(tableId) == 0) {
                            variable.setDisplayValue(tableVariablesValues.get(tableId).get(variable.getName()).stream().findFirst().get());
                        } else {
                            List<String> partialValues = tableVariablesValues.get(tableId).get(variable.getName()).stream().toList();
                            int spliceIndex = globalTableIdToVariablesLastUniqueIndexToSquashMap.get(tableId);


                            if(partialValues.isEmpty() || partialValues.size() == 1 && StringUtils.isBlank(partialValues.get(0))) {
                                variable.setDisplayValue("");
                            } else {
                                // Keeps values up to the last distinct index; with index 1 and
                                // values x;y;y;y the display becomes x;y.
                                int valuesCount = Math.min((spliceIndex + 1), partialValues.size());

                                String displayValue = "";
                                displayValue = partialValues
                                        .stream()
                                        .limit(valuesCount)
                                        .collect(Collectors.joining(";"));

                                variable.setDisplayValue(displayValue);
                            }
                        }
                    }
                });

                alResult.add(advanceSearchResult);
            }

            // Committed only after all rows are built; the early returns end without a commit.
            ut.commit();
            Date dtEnd = new Date();
            log.info("AdavanceProcessSearch execute in:" + (dtEnd.getTime() - dtStart.getTime()));
            log.trace("********************** Finish AdavanceProcessSearch **********************");

            return alResult;
        } catch (SearchCancelledException e) {
            throw e;
        } catch (OmitWhenEmptyException ex) {
            // A filter that raised OmitWhenEmptyException yields an empty result after rollback.
            log.info("Filter has empty value and marker <OMIT_WHEN_EMPTY> was applied");
            try {
                if (ut != null) {
                    ut.rollback();
                }
            } catch (Exception exe) {
                log.error(exe.getLocalizedMessage(), exe);
            }

            return new ArrayList<>();
        } catch (Exception e) {
            // Any other failure is logged and rolled back, and null is returned.
            log.error("Exception: " + e.getLocalizedMessage(), e);
            try {
                if (ut != null) {
                    ut.rollback();
                }
            } catch (Exception exe) {
                log.error(exe.getLocalizedMessage(), exe);
            }
            return null;
        } finally {
            // Runs on every exit path, including the early returns.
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
     * Wraps a value in double quotes, so abc becomes "abc".
     */
    private static String buildExactValue(String value) {
        return "\"" + value + "\"";
    }

    /**
     * True only when VALUES holds a single entry equal to ROLEUSERS or USERLIST; a null array
     * gives false.
     */
    private static boolean isUserOrRoleList(String[] valuesArray) {
        if (valuesArray != null && valuesArray.length == 1) {
            return valuesArray[0].equals(VariableType.ROLEUSERS.name())
                    || valuesArray[0].equals(VariableType.USERLIST.name());
        }

        return false;
    }

    /**
     * Removes the extra criteria first, then keys by name in form order; the first of two criteria
     * with the same name wins.
     */
    private static Map<String, AdvanceVariableForm> getSearchCriteria(AdvanceVariableForm[] searchVariables) {
        searchVariables = AdvanceSearchVariableTable.withoutExtras(searchVariables);
        return Arrays.asList(searchVariables).stream()
                .collect(Collectors.toMap(AdvanceVariableForm::getName, Function.identity(), (oldValue, newValue) -> oldValue, LinkedHashMap::new));
    }

    /**
     * Builds a range match on either the activity resource or an assignment, cutting the first
     * four characters of each fragment before joining them with or inside one " and ( ... )"
     * group.
     */
    private static String getRangeOfUsersFromAssignmentsTable(String sValue, String sValue2) {
        String activitiesPart = getRangeOfUsersFromActivitiesPart(sValue, sValue2);
        String assignmentPart = getRangeOfUsersFromAssignmentPart(sValue, sValue2);

        return " and ( (" + activitiesPart.substring(4) + " ) or ( " + assignmentPart.substring(4) + " ) ) ";
    }

    /**
     * Range fragment built from an empty base, which the caller then trims.
     */
    private static String getRangeOfUsersFromActivitiesPart(String sValue, String sValue2) {
        return DBUtils.createWhereTwoStringValuesStatement("", " activities.resourceid ", sValue, sValue2);
    }

    /**
     * Same range fragment for the assignments table.
     */
    private static String getRangeOfUsersFromAssignmentPart(String sValue, String sValue2) {
        return DBUtils.createWhereTwoStringValuesStatement("", " assignmentstable.resourceid ", sValue, sValue2);
    }

    /**
     * Returns an empty string when neither fragment has content, so nothing is appended to the
     * where clause.
     */
    private static String getWhereWithAssigmentsTable(String userValue, boolean bUpperCase) {
        String activitiesPart = getUserFromActivitiesPart(userValue, bUpperCase, false);
        String assigmentsPart = getUserFromAssigmentsPart(userValue, bUpperCase, false);
        if (!StringUtils.isNotBlank(activitiesPart) && !StringUtils.isNotBlank(assigmentsPart)) {
            return "";
        }
        return buildWhereWithAssigmentsTable(userValue, activitiesPart, assigmentsPart);
    }

    /**
     * Fragments are built without null values so the two can be combined by the caller.
     */
    private static String getUserFromAssigmentsPart(String user, boolean bUpperCase, boolean includeNullValues) {
        return DBUtils.CreatWhereStatement("", " assignmentstable.resourceid ", user, bUpperCase, includeNullValues);
    }

    /**
     * Also used directly for closed-task searches, where includeNullValues is true.
     */
    private static String getUserFromActivitiesPart(String user, boolean bUpperCase, boolean includeNullValues) {
        return DBUtils.CreatWhereStatement("", " activities.resourceid ", user, bUpperCase, includeNullValues);
    }

    /**
     * A semicolon in the filter selects the several-users form.
     */
    private static String buildWhereWithAssigmentsTable(String user, String whereActivitiesPart, String whereAssigmentsTablePart) {
        if (cointainsSeveralUsersInFilter(user)) {
            return buildForSeveralUsers(whereActivitiesPart, whereAssigmentsTablePart);
        }
        return builForSingleUser(whereActivitiesPart, whereAssigmentsTablePart);
    }


    /**
     * Only semicolons separate users; commas do not.
     */
    private static boolean cointainsSeveralUsersInFilter(String user) {
        return user.contains(";");
    }


    /**
     * Cuts the first four characters of each fragment and joins both with or inside a new " and (
     * ... )" group.
     */
    private static String builForSingleUser(String whereActivitiesPart, String whereAssigmentsTablePart) {
        int positionToCutAnd = 4;
        whereActivitiesPart = whereActivitiesPart.substring(positionToCutAnd);
        whereAssigmentsTablePart = whereAssigmentsTablePart.substring(positionToCutAnd);
        return " and ( " + whereActivitiesPart + " or " + whereAssigmentsTablePart + " ) ";
    }

    /**
     * Cuts the last two characters of the activities fragment and the first six of the assignments
     * fragment and joins them with or, so the result depends on the shape of the list fragments
     * the builder produces.
     */
    private static String buildForSeveralUsers(String whereActivitiesPart, String whereAssigmentsTablePart) {
        int positionToCutClosingBracket = whereActivitiesPart.length() - 2;
        whereActivitiesPart = whereActivitiesPart.substring(0, positionToCutClosingBracket);
        int positionToCutAndWithOpeningBracket = 6;
        whereAssigmentsTablePart = whereAssigmentsTablePart.substring(positionToCutAndWithOpeningBracket);
        return whereActivitiesPart + " or " + whereAssigmentsTablePart;
    }

    /**
     * A null value is not closed-only.
     */
    private static boolean onlyClosedTaskCriteria(AdvanceVariableForm activitiesStateCriteria) {
        String value = activitiesStateCriteria.getValue();
        return value != null && value.startsWith("closed");
    }

    /**
     * Sets the state filter to the open% pattern.
     */
    private static void setFilterToOpenTasks(AdvanceVariableForm activitiesStateCriteria) {
        activitiesStateCriteria.setValue("open%");
    }

    /**
     * Case-insensitive match on "on"; null gives false.
     */
    private static boolean isFieldActive(String value) {
        return "on".equalsIgnoreCase(value);
    }

    /**
     * A criterion counts as filtered when either value is non-blank.
     */
    private static boolean isFieldFiltered(AdvanceVariableForm criteria) {
        return StringUtils.isNotBlank(criteria.getValue()) || StringUtils.isNotBlank(criteria.getValue2());
    }

    /**
     * True for both data chooser subtypes or for a DATA_CHOOSER extended attribute.
     */
    private static boolean isDataChooserSearchVariable(DataField dataField, String subType) {
        if (VariableType.DATA_CHOOSER.name().equals(subType)
                || VariableType.TEXTAREA_DATA_CHOOSER.name().equals(subType)) {
            return true;
        }

        // The subtype alone decides when there is no data field.
        if (dataField == null) {
            return false;
        }

        ExtendedAttributes extendedAttributes = dataField.getExtendedAttributes();

        return extendedAttributes != null && ExtAttrUtils.hasExtAttr(extendedAttributes, "DATA_CHOOSER");
    }

    /**
     * Null criteria and blank combo values give an empty list; blank parts are dropped, so "a;;b"
     * gives a and b.
     */
    private static List<String> resolveDataChooserComboValues(AdvanceVariableForm criteria) {
        if (criteria == null || StringUtils.isBlank(criteria.getDataChooserComboValues())) {
            return Collections.emptyList();
        }

        return Arrays.stream(criteria.getDataChooserComboValues().split(";")).filter(StringUtils::isNotBlank).toList();
    }


    /**
     * True when either where part holds any text.
     */
    private static boolean whereStatementsAreNotEmpty(String whereStatment, String whereStatment2) {
        return whereStatment.compareToIgnoreCase("") != 0 || whereStatment2.compareToIgnoreCase("") != 0;
    }

    /**
     * Loads delegations for the activities and users of rows with at least one delegation, and
     * returns an empty list without opening a transaction when there are none.
     */
    private static List<DelegatedActivity> getDelegations(List<Map<String, Object>> resultList) {
        Set<String> users = Sets.newHashSet();
        Set<String> activities = Sets.newHashSet();

        collectUsersAndActivitiesFromResult(resultList, users, activities);

        // Users and activities come from the same rows, so both sets are empty together.
        if (activities.isEmpty() && users.isEmpty()) {
            return new ArrayList<>();
        }

        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            List<DelegatedActivity> results = new ArrayList<>();
            if (!activities.isEmpty()) {
                int numberOfUsers = users.size();
                // Activity ids are queried in batches sized so that users plus one batch fit the
                // database's IN-clause limit.
                int partSize = resolveDelegationsPartSize(numberOfUsers, activities.size());
                for (int offset = 0; offset < activities.size(); offset += partSize) {
                    DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
                    // The user restriction is added only when there are users; every batch repeats
                    // it.
                    if (numberOfUsers > 0) {
                        dc.add(Restrictions.in("delegatedUser", users));
                    }
                    dc.add(Restrictions.in("activityId",
                            activities.stream().skip(offset).limit(partSize).collect(Collectors.toSet())));

                    Criteria criteria = dc.getExecutableCriteria(session);
                    results.addAll(criteria.list());
                }
            } else if (!users.isEmpty()) {
                DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
                dc.add(Restrictions.in("delegatedUser", users));
                Criteria criteria = dc.getExecutableCriteria(session);
                results.addAll(criteria.list());
            }
            return results;
        });
    }

    /**
     * For a limit of 1000, 10 users and 2000 activities the sum 2010 exceeds it, so batches of 990
     * are used, three in all; when the users alone reach the limit an IllegalArgumentException is
     * thrown.
     */
    private static int resolveDelegationsPartSize(int numberOfUsers, int numberOfActivities) {
        int maxNumberOfQueryParameters = NativeDatabase.getImplementation().getMaxNumberOfInClauseParameters();

        int numberOfActivitiesAndUsers = numberOfActivities + numberOfUsers;

        if (numberOfActivitiesAndUsers <= maxNumberOfQueryParameters) {
            return numberOfActivities;
        }

        // What is left of the parameter budget after the users.
        int activitiesLimit = maxNumberOfQueryParameters - numberOfUsers;

        if (activitiesLimit > 0) {
            return activitiesLimit;
        }
        throw new IllegalArgumentException("Liczba parametrów zapytania została przekroczona.");
    }

    /**
     * Reads delegationsCount as an Integer and the taskUser column, both selected whenever task
     * users are shown.
     */
    private static void collectUsersAndActivitiesFromResult(List<Map<String, Object>> resultList, Set<String> users,
                                                            Set<String> activities) {
        resultList.stream().filter(row -> (Integer) row.get("delegationsCount") > 0).forEach(row -> {
            activities.add((String) row.get("activityid"));
            users.addAll(getUsersFromRaw((String) row.get("taskUser")));
        });
    }

    /**
     * Splits the comma-separated user column and removes all whitespace, so "u1, u2" gives u1 and
     * u2; a blank input gives an empty list.
     */
    private static List<String> getUsersFromRaw(String rawUsers) {
        List<String> users = Lists.newArrayList();
        if (StringUtils.isBlank(rawUsers)) {
            return users;
        }
        for (String user : rawUsers.split(",")) {
            user = user.replaceAll("\\s", "");
            users.add(user);
        }
        return users;
    }

    /**
     * Groups delegations by activity id and then by delegated user, without two entries for the
     * same substitute.
     */
    private static Map<String, Map<String, List<DelegatedActivity>>> wrapDelegationActivities(
            List<DelegatedActivity> delegatedActivitiesList) {
        Map<String, Map<String, List<DelegatedActivity>>> delegationActivities = Maps.newHashMap();
        for (DelegatedActivity delegatedActivity : delegatedActivitiesList) {
            Map<String, List<DelegatedActivity>> map = delegationActivities.get(delegatedActivity.getActivityId());
            if (map == null){
                map = Maps.newHashMap();
                delegationActivities.put(delegatedActivity.getActivityId(), map);
            }
            List<DelegatedActivity> userDelegatedActivities = map.get(delegatedActivity.getDelegatedUser());
            userDelegatedActivities = manageUsersDelegations(userDelegatedActivities, delegatedActivity);
            map.put(delegatedActivity.getDelegatedUser(), userDelegatedActivities);
        }
        return delegationActivities;
    }

    /**
     * Creates the list on first use and adds the delegation only if its substitute is not listed
     * yet.
     */
    private static List<DelegatedActivity> manageUsersDelegations(List<DelegatedActivity> userDelegatedActivities,
                                                                  DelegatedActivity delegatedActivity) {
        if (userDelegatedActivities == null){
            userDelegatedActivities = new ArrayList<>();
        }
        if (isNotDuplicated(userDelegatedActivities, delegatedActivity)) {
            userDelegatedActivities.add(delegatedActivity);
        }
        return userDelegatedActivities;
    }

    /**
     * Compares by substitute user id only.
     */
    private static boolean isNotDuplicated(List<DelegatedActivity> userDelegatedActivities,
                                           DelegatedActivity delegatedActivity) {
        for (DelegatedActivity da : userDelegatedActivities) {
            if (da.getUserId().equals(delegatedActivity.getUserId())){
                return false;
            }
        }
        return true;
    }

    /**
     * With no delegations for the activity the raw value is returned; otherwise each user is
     * listed, and users with delegations get their substitutes in brackets, such as u1 (Xu3), u2
     * where X is the transfer type's short name.
     */
    private static String getDisplayValueForTaskUsers(String rawUsers,
                                                      Map<String, List<DelegatedActivity>> delegationsInActivity) {
        if (delegationsInActivity == null){
            return rawUsers;
        }
        List<String> formattedUsers = Lists.newArrayList();
        getUsersFromRaw(rawUsers).forEach(user -> {
            List<DelegatedActivity> delegatedActivity = delegationsInActivity.get(user);
            if (CollectionUtils.isEmpty(delegatedActivity)){
                formattedUsers.add(user);
            } else {
                formattedUsers.add(buildUserWithDelegation(user, delegatedActivity));
            }
        });

        return org.springframework.util.StringUtils.arrayToDelimitedString(formattedUsers.toArray(),
                ", ");
    }

    /**
     * Each substitute is prefixed with the translated short name of its transfer type, joined by
     * commas.
     */
    private static String buildUserWithDelegation(String user, List<DelegatedActivity> delegations) {
        String delegationsString = delegations.stream()
                .map(delegation -> delegation.getTransferType().getTanslatedShortName() + delegation.getUserId())
                .collect(Collectors.joining(", "));
        return user + " (" + delegationsString + ")";
    }

    /**
     * A subflow is included only when its data fields contain every process variable used by the
     * query.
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
     * Returns doubles as they are; other values have spaces removed and commas turned into dots,
     * so "1 234,5" gives 1234.5, while null and unparsable text give 0.
     */
    private static Object getValueToFormat(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }

        return value == null ? 0D : NumberUtils.toDouble(value.toString().replace(" ", "").replace(",", "."));
    }

    /**
     * Condition appended to the join part whenever activities are joined.
     */
    private static String excludeActivitiesStoringSubProcesses() {
        return " AND activities.performer IS NULL ";
    }

    /**
     * Builds the ORDER BY from the table header sort first and then from criteria with an ASC or
     * DESC sort type, and always ends with the basic id column when anything is sorted.
     */
    private static String createOrderByClause(Map<String, String> numericTableVariables,
                                              List<AdvanceVariableForm> alVariableList,
                                              int displayTagOrderType, String displayTagSortColumn,
                                              boolean isActivitySearch, boolean bsortResults,
                                              List<String> displayedInOneRowTableVariables) {
        List<String> orderByItems = new ArrayList<>();

        // Order type 2 means ascending and 1 descending; the column name is cast for numeric
        // string variables that are not aggregated.
        if (displayTagOrderType != 0) {
            String displayTagOrderByItem = "";
            if (numericTableVariables.containsKey(displayTagSortColumn)
                    && !displayedInOneRowTableVariables.contains(displayTagSortColumn)) {
                displayTagOrderByItem = castNumericVariablesForOrdering(displayTagSortColumn,
                        numericTableVariables.get(displayTagSortColumn));
            } else {
                displayTagOrderByItem = displayTagSortColumn;
            }

            // Any other non-zero type adds the column without a direction.
            if (displayTagOrderType == 2) {
                displayTagOrderByItem += " ASC ";
            } else if (displayTagOrderType == 1) {
                displayTagOrderByItem += " DESC ";
            }

            orderByItems.add(displayTagOrderByItem);

        }

        for (AdvanceVariableForm var : alVariableList) {
            String formVariableName = var.getName();
            String formVariableSortType = var.getSortType();
            String formVariableActive = var.getActive();

            String orderByFormItem = "";
            // A criterion sorts only when shown and not already used by the header sort, so the
            // header column is not listed twice.
            if (isSortDirection(formVariableSortType) && formVariableActive != null
                    && formVariableActive.equals("on")
                    && !formVariableName.equals(displayTagSortColumn)) {
                if (numericTableVariables.containsKey(formVariableName)
                        && !displayedInOneRowTableVariables.contains(formVariableName)) {
                    orderByFormItem = castNumericVariablesForOrdering(formVariableName,
                            numericTableVariables.get(formVariableName)) + " " + formVariableSortType.trim();
                } else {
                    orderByFormItem = formVariableName + " " + formVariableSortType.trim();
                }
                orderByItems.add(orderByFormItem);
            }
        }

        // Without sort items the clause is a single space unless bsortResults asks for the id
        // order.
        String orderByClause = " ";
        String basicSortColumn = isActivitySearch ? "activityid " : "procid ";

        if (!orderByItems.isEmpty()) {
            orderByClause = " ORDER BY " + orderByItems.stream().collect(Collectors.joining(", ")) + " ";

            // The check matches the id column by text with a trailing space, so for sort items
            // "taskName ASC" an activity search gets ", activityid " added at the end.
            if (!orderByClause.toLowerCase().contains(basicSortColumn.toLowerCase())) {
                orderByClause += ", " + basicSortColumn;
            }

        } else if (bsortResults) {
            orderByClause = " ORDER BY " + basicSortColumn;
        }

        return orderByClause;
    }

    /**
     * Leading and trailing spaces are ignored and case does not matter.
     */
    private static boolean isSortDirection(String sortType) {
        String direction = StringUtils.trim(sortType);
        return "ASC".equalsIgnoreCase(direction) || "DESC".equalsIgnoreCase(direction);
    }

    /**
     * A column id found in several tables keeps the last table.
     */
    private static Map<String, String> createColumnIdToTableIdMap(List<Table> tables) {
        Map<String, String> invertedIndex = new HashMap<>();

        tables.forEach(table ->
                table.getColumns().forEach(column ->
                        invertedIndex.put(column.getVarId(), table.getId()))
        );

        return invertedIndex;
    }

    /**
     * INTEGER subtypes use the integer cast; every other subtype uses the double cast.
     */
    private static String castNumericVariablesForOrdering(String variable, String subType) {
        if (subType.equals(VariableType.INTEGER.name())) {
            return NativeDatabase.getImplementation().convertedToIntegerOrderByStatement(variable);
        } else {
            return NativeDatabase.getImplementation().convertedToDoubleOrderByStatement(variable);
        }
    }

    /**
     * Blank values are returned unchanged; an exception while looking up the user returns the raw
     * value after a warning.
     */
    private static String mapVariableToUserFullName(String value) {
        if (StringUtils.isNotBlank(value)) {
            try {
                return userInfoCache.get().get(value).getFullName();
            } catch (Exception e) {
                log.warn("User {} does not exist.", value);
                return value;
            }
        }
        return value;
    }

    /**
     * Removes spaces and uses a comma as the decimal separator for Oracle single-value matches
     * without casting, and a dot everywhere else; on Oracle "1 234.5" becomes "1234,5".
     */
    private static String prepareNumericSearchValue(String value, boolean isCastQuery, SearchMode searchMode) {
        if (value == null) {
            return null;
        }
        String formatterValue = value.replace(" ", "");

        // The database type is read again for each value.
        if (NativeSqlUtils.getDatabaseType().equals(DatabaseType.Oracle) && !isCastQuery && searchMode.equals(SearchMode.SINGLE)) {
            return formatterValue.replace(".", ",");
        }
        return formatterValue.replace(",", ".");
    }
    
    /**
     * Builds performers from the comma-separated task user column and attaches each performer's
     * substitutes from the delegation map of that activity.
     */
    private static void resolvePerformers(
            Map<String, Object> resultRow,
            Map<String, Map<String, List<DelegatedActivity>>> delegationActivities,
            AdvanceSearchResult advanceSearchResult) {
        String taskUser = (String) resultRow.get("taskUser");
        if (StringUtils.isBlank(taskUser)) {
            return;
        }

        // Splitting keeps empty parts and each name is trimmed before the lookup.
        List<AdvanceProcessSearchPerformer> performers = Arrays.stream(taskUser.split(",", -1))
                .map(String::trim)
                .map(AdvanceProcessSearcherContractorsFeature::getPerformer)
                .collect(Collectors.toList());

        advanceSearchResult.setPerformers(performers);

        if (delegationActivities == null) {
            return;
        }

        // Performers stay without substitutions when no delegations were loaded or the activity
        // has none.
        Map<String, List<DelegatedActivity>> delegatedActivityMap = delegationActivities.get((String) resultRow.get("activityid"));

        if (delegatedActivityMap == null) {
            return;
        }

        for (AdvanceProcessSearchPerformer performer : performers) {
            List<AdvanceProcessSearchSubstitution> substitutions = new ArrayList<>();
            List<DelegatedActivity> replacements = delegatedActivityMap.get(performer.getUserName());
            if (replacements != null) {
                for (DelegatedActivity delegatedActivity : replacements) {
                    AdvanceProcessSearchSubstitution substitution = AdvanceProcessSearchSubstitution.builder()
                            .userName(delegatedActivity.getUserId())
                            .fullName(getFullName(delegatedActivity.getUserId()))
                            .substitutionType(AdvancedProcessSearchSubstitutionType.fromTransferType(delegatedActivity.getTransferType()))
                            .build();
                    substitutions.add(substitution);
                }
            }
            performer.setSubstitutions(substitutions);
        }
    }

    /**
     * Any lookup failure yields a performer named by the user name, with no avatar and no
     * background colour.
     */
    private static AdvanceProcessSearchPerformer getPerformer(String userName) {
        try {
            UserInfo userInfo = userInfoCache.get(userName);
            return AdvanceProcessSearchPerformer.builder()
                    .userName(userName)
                    .fullName(userInfo.getFullName())
                    .hasAvatar(userAvatarService.hasAvatar(userName))
                    .backgroundColor(userAvatarService.getUserBackgroundColor(userName).getCode())
                    .build();
        } catch (Exception e) {
            // Fallback used for unknown users.
            return AdvanceProcessSearchPerformer.builder()
                    .userName(userName)
                    .fullName(userName)
                    .hasAvatar(false)
                    .build();
        }
    }

    /**
     * Falls back to the user name when the lookup throws.
     */
    private static String getFullName(String userName) {
        try {
            return userInfoCache.get(userName).getFullName();
        } catch (Exception e) {
            return userName;
        }
    }

}
