/*
 * Turns the hits of an advanced process or activity search into AdvanceSearchResult objects for
 * the result view or for export. convert works in two passes: first each process or activity hit
 * is flattened into a string-keyed row map by convertESProcessResultsToJDBCResultSet or
 * convertESActivityResultsToJDBCResultSet, which merge process details, activity details and
 * variable values. The second pass reads each row back, formats every checked search variable into
 * a display value and, outside export, builds HTML links plus ViewResultAction entries. The
 * delegation lists gathered while activity rows are flattened are kept in a map local to convert,
 * so the first pass must finish before the second. Package lookups and process removal rights are
 * cached per call in local maps.
 */
package com.valdador.pwfl.search.elastic;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.Authorization;
import com.talrarex.util.FreeDaysHelper;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserAvatarService;
import com.valdador.pwfl.administration.user.UserIdCache;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.indexer.workflow.activity.cache.CompletedActivitiesCache;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityDetails;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.activitydeadline.model.ActivityDeadline;
import com.valdador.pwfl.indexer.workflow.activityreplacement.mode.ActivityReplacement;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessDetails;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.user.model.UserModel;
import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.search.results.AdvanceProcessSearchPerformer;
import com.valdador.pwfl.search.results.AdvanceProcessSearchSubstitution;
import com.valdador.pwfl.search.results.AdvanceSearchVariableType;
import com.valdador.pwfl.search.results.AdvancedProcessSearchSubstitutionType;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.ProcessState;
import com.valdador.pwfl.workflow.variable.format.DisplayValueBuilder;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * A Spring singleton; all per-request state lives in locals of convert, and the injected fields
 * below are only read.
 */
@Component
@Slf4j
public class ElasticResultToAdvanceSearchResultConverter {
	/**
	 * Maps stored user ids to current usernames; callers fall back to the name kept in the model
	 * when UserNotFoundException is thrown.
	 */
	@Autowired
	private UserIdCache userIdCache;
	/**
	 * Formats numeric variable values according to the process DataField they belong to.
	 */
	@Autowired
	private DisplayValueBuilder displayValueBuilder;
    /**
     * Source of full names; used both as a whole map through get() and per user through
     * get(userName), with exceptions caught by every caller.
     */
    @Autowired
    private UserInfoCache userInfoCache;
    /**
     * Activities reported here as completed are dropped from activity results, except in the cases
     * allowed in convert.
     */
    @Autowired
    private CompletedActivitiesCache completedActivitiesCache;
    /**
     * Supplies the avatar flag and background color for each performer built in getPerformer.
     */
    @Autowired
    private UserAvatarService userAvatarService;

	/**
	 * Returns one result per kept row, in the order of the search hits; activity hits may be
	 * skipped, process hits never are.
	 */
	public List<AdvanceSearchResult> convert(ElasticResultConverterParameters elasticResultConverterParameters) {
		// Map from variable id to subtype, or to type when the subtype is blank, for variables
		// whose column is shown; Collectors.toMap throws IllegalStateException if two variables
		// share an id.
		Map<String, String> searchedVariables = elasticResultConverterParameters
				.getSearchFormModelDto()
				.getProcessVariablesSearchModel()
				.getVariables()
				.stream()
				.filter(variableModel -> variableModel.getValue().getExtraValueSearchModel().isShowColumn())
				.collect(Collectors.toMap(VariableSearchModelDto::getId, variableModel -> {
					// Example: a variable with subtype AMOUNT and type FLOAT maps to AMOUNT; with
					// a blank subtype it maps to FLOAT.
					ValueSearchModelDto valueSearch = variableModel.getValue();
					return StringUtils.isNotBlank(valueSearch.getSubType()) ? valueSearch.getSubType()
							: valueSearch.getType();
		}));
		// Ids of variables that carry a search value; for these getVariableValuesRow prefers the
		// filtered variable-set values over the unfiltered ones.
		List<String> filteredVariables = elasticResultConverterParameters
				.getSearchFormModelDto()
				.getProcessVariablesSearchModel()
				.getVariables()
				.stream()
				.filter(variableModel -> variableModel.getValue().hasAnyValue())
				.map(VariableSearchModelDto::getId)
				.collect(Collectors.toList());


		List<Map<String, Object>> resultList = new ArrayList<>();
		// The locale is bound to the current thread by Spring; its language code selects the
		// localized process and activity names.
		Locale locale = LocaleContextHolder.getLocale();
		String language = locale.getLanguage();
		// Filled by getActivityDetailsRows with one entry per converted activity and read later
		// for the taskUser column and in resolvePerformers.
		Map<String, List<ActivityReplacement>> delegationActivities = new HashMap<>();
		if (elasticResultConverterParameters.getElasticAdvanceProcessSearchResults().isActivitySearch()) {
			ValueSearchModelDto searchedState = elasticResultConverterParameters.getSearchFormModelDto()
					.getActivityDetailsSearchModel()
					.getState();
			// The single state value and the multi-value array are both checked,
			// case-insensitively, against the completed state text.
			boolean stateValueContainsCompleted = StringUtils.isNotEmpty(searchedState.getValue())
					&& searchedState.getValue().equalsIgnoreCase(ActivityState.COMPLETED.getStateText());
			boolean stateValuesContainsCompleted = Objects.nonNull(searchedState.getValues())
					&& Arrays.stream(searchedState.getValues())
							.anyMatch(stateName -> stateName.equalsIgnoreCase(ActivityState.COMPLETED.getStateText()));
			boolean isCompletedStateSearch = stateValueContainsCompleted || stateValuesContainsCompleted;
			// When many tasks may be accepted at once, activities are kept even if completed in
			// the cache or processing.
			boolean isViewWithGroupAcceptance = elasticResultConverterParameters.isAcceptManyTasks();

			for (ActivityModel activityModel : elasticResultConverterParameters.getElasticAdvanceProcessSearchResults()
					.getActivityDetails()) {
				// An activity counts as busy if the cache already marks it completed or its
				// indexed state is PROCESSING.
				boolean isActivityInCacheOrProcessing = completedActivitiesCache.isActivityCompleted(activityModel.getActivityDetails().getActivityId()) || activityModel.getActivityDetails().getState().equals(ActivityState.PROCESSING);
				// Keeps a hit when completed activities were searched for, when it is not busy, or
				// when group acceptance is on; for example, a PROCESSING activity in a search for
				// open tasks without group acceptance is skipped.
				if (isCompletedStateSearch || (!isActivityInCacheOrProcessing || isViewWithGroupAcceptance)) {
					resultList.add(convertESActivityResultsToJDBCResultSet(activityModel,
							elasticResultConverterParameters.getSearchFormModelDto(), language, searchedVariables,
							filteredVariables, elasticResultConverterParameters.getSorters(), delegationActivities));
				}
			}
		} else {
			// Process search: every process hit becomes a row, with no cache filtering.
			for (ProcessModel processModel : elasticResultConverterParameters.getElasticAdvanceProcessSearchResults()
					.getProcessDetails()) {
				resultList.add(convertESProcessResultsToJDBCResultSet(processModel,
						elasticResultConverterParameters.getSearchFormModelDto(), language, searchedVariables,
						filteredVariables, elasticResultConverterParameters.getSorters()));
			}
		}

		// Reassigned for every row outside export; in export mode no link is built.
		String sLink = "";
        // A missing view id becomes an empty string, so links then end with an empty viewId
        // parameter.
        String textViewId = elasticResultConverterParameters.getViewId() != null ? String.valueOf(elasticResultConverterParameters.getViewId()) : "";
        
        // checkRight returning 0 is treated as granted, as with iRight further down; admins get
        // the abort and suspend links for tasks.
        boolean bAdmin = Authorization.checkRight("System", elasticResultConverterParameters.getUserRights(), elasticResultConverterParameters.getUserGroupRights()) == 0;

        I18N oMessage = new I18N(locale);
        ArrayList<AdvanceSearchResult> alResult = new ArrayList<AdvanceSearchResult>();

        // One formatter serves every row of this call for start and finish timestamps.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
        // Per-call cache of the delete right per process definition id, so checkRight runs once
        // per definition.
        HashMap<String, Integer> processRemovalRights = new HashMap<>();
        // Per-call cache of package id and internal version per process definition, so later rows
        // load the package by id and version instead of resolving it again.
        Map<String, Map<String, String>> packageWithVersionByProcess = new HashMap<>();
        String sUserName = elasticResultConverterParameters.getUserName();
        // Equal to the activity-search flag; the activity keys activityid, taskStart and taskState
        // exist only in rows built in that mode.
        boolean bTaskTableUse = elasticResultConverterParameters.getElasticAdvanceProcessSearchResults().isActivitySearch();
		// Extended type per variable name; the value USERNAME makes a column show full names
		// instead of usernames.
		Map<String,String> hmExTypeVariables = elasticResultConverterParameters.getHmExTypeVariables();
		for (Map<String, Object> resultRow : resultList) {
			AdvanceSearchResult ar = new AdvanceSearchResult();
            // procid and procDefId are put unconditionally by getProcessDetailsRows, so both are
            // present in process and activity rows.
            String procid = (String)resultRow.get("procid");
            String procDefId = (String)resultRow.get("procDefId");
            String activityid = "";
            String activityDefId = "";
            java.util.Date taskStart = null;
            // Falls back from the task state column to the process state column and then to an
            // empty string, so later startsWith and parse checks never see null.
            String sProcessTaskState = (String)resultRow.get("taskStateSelect");
            
            if (sProcessTaskState == null)
                sProcessTaskState = (String)resultRow.get("procStateSelect");            
            if (sProcessTaskState == null) 
                sProcessTaskState = "";
            
            ar.setProcessId(procid);
            ar.setProcessDefinitionId(procDefId);
            if (bTaskTableUse)
            {
                activityid = (String)resultRow.get("activityid");
                ar.setActivityId(activityid);
                activityDefId = (String)resultRow.get("activitydefinitionid");
                ar.setActivityDefinitionId(activityDefId);
                
                // taskStart and taskState are always put by getActivityDetailsRows, so these
                // unboxings have a value in activity rows.
                taskStart = new java.util.Date(((Long)resultRow.get("taskStart")).longValue());
                
                long taskState = ((Long)resultRow.get("taskState")).longValue();
                if (ActivityState.NOT_STARTED.getStateNumber() == taskState) {
                	// A not-started activity is flagged new when it started within the configured
                	// number of minutes; for example, with 30 minutes an activity started 10
                	// minutes ago is new and one started 40 minutes ago is not.
                	long minTime = DateTime.now().minusMinutes(SystemProperties.getLong(DefinedSystemParameter.NEW_ACTIVITY_TIME_MINUTES).intValue()).getMillis();
                	ar.setNewActivity(taskStart.getTime() > minTime);
                }
            }
            ar.setUserName(sUserName);            
            org.enhydra.shark.xpdl.elements.Package pack; 
            // The first row of a definition resolves its package and records id and version; later
            // rows of the same definition reuse them.
            if(packageWithVersionByProcess.containsKey(procDefId)) {
            	Map<String, String> packageInfo = packageWithVersionByProcess.get(procDefId);
            	pack = XpdlPackageManager.getInstance().getPackage(packageInfo.get("packageId"), packageInfo.get("packageVersion"));
            } else {
            	pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(procDefId);
            	packageWithVersionByProcess.put(procDefId, ImmutableMap.of(
            			"packageId", pack.getId(),
            			"packageVersion", pack.getInternalVersion()));
            }
            // Its DataFields drive the numeric formatting of variable values below.
            WorkflowProcess wfProcess = pack.getWorkflowProcess(procDefId);
			// Each checked variable becomes one AdvanceVariable on the result, carrying its
			// position and view name from the form.
			List<AdvanceVariableForm> al = elasticResultConverterParameters.getAlVariableList();
											// Get advanced search variables in search result
												for (int i = 0; i < al.size(); i++) {
													AdvanceSearchResult.AdvanceVariable av = null;
													AdvanceVariableForm avf = al.get(i);
													if (avf.getActive() != null && avf.getActive().compareToIgnoreCase("on") == 0) //If the search variable has been checked 
													{
														String sName = avf.getName();
														String displayValue = "";
														// The column type defaults to text; a non-empty
														// subtype decides it alone, otherwise the plain type
														// is used, so a subtype such as TEXT keeps text even
														// if the type is DATE.
														String sType = "text";
														// Starts from the extended type and is overridden
														// later for deadline and user columns.
														AdvanceSearchVariableType advanceSearchVariableType = AdvanceSearchVariableType.getFromExtendedType(hmExTypeVariables.get(sName));
														String sSubType = elasticResultConverterParameters.getHmSubTypeVariables().get(sName);
														if (StringUtils.isNotEmpty(sSubType))
														{
															if (sSubType.equalsIgnoreCase("DATE"))
															{
																sType = "date";
															}else if (sSubType.equalsIgnoreCase("AMOUNT") || sSubType.equalsIgnoreCase("FLOAT"))
															{
																sType = "float";
															}else if (sSubType.equalsIgnoreCase("INTEGER"))
															{
																sType = "integer";
															}
														}else
														{
															// Example: no subtype and type DATETIME gives
															// datetime; type BOOLEAN gives boolean, which is the
															// only path that enables the yes/no formatting
															// below.
															String sType2 = elasticResultConverterParameters.getHmTypeVariables().get(sName);
															if (StringUtils.isNotEmpty(sType2))
															{
																if (sType2.equalsIgnoreCase("INTEGER"))
																	sType = "integer";
																if (sType2.equalsIgnoreCase("FLOAT"))
																	sType = "float";
																else if (sType2.equalsIgnoreCase("DATE"))
																	sType = "date";
																else if (sType2.equalsIgnoreCase("DATETIME"))
																	sType = "datetime";
																else if (sType2.equalsIgnoreCase("BOOLEAN"))
																	sType = "boolean";
															}
														}
														
														// The AdvanceVariable is only created after all
														// formatting, so any exception here is logged and
														// the variable is left out of this row rather than
														// failing the whole conversion.
														try {
															boolean isTableVariable = elasticResultConverterParameters.getTableVariables().contains(sName);
															Object value = resultRow.get(sName);
															    
															// For screen output, plain strings are HTML-escaped
															// and Windows line breaks become <br>; table
															// variables and exports keep the raw text.
															if (value instanceof String && !isTableVariable && !elasticResultConverterParameters.isExport()) {
																value = StringEscapeUtils.escapeHtml4(String.valueOf(value)).replace("\r\n", "<br>");
															}
															
															// The raw value kept next to the display value; a
															// missing key gives an empty string.
															String sValue = value != null ? String.valueOf(value) : "";
															// A task deadline column holds one millisecond
															// difference per deadline, each the reference time
															// minus the deadline date, positive once overdue.
															if (value instanceof List && sName.compareTo("taskDeadline") == 0) {
																
																long currentTime = (new Date()).getTime();
																// For task states numbered above SUSPENDED the
																// finish time replaces the current time, and the
																// _close list measured against the end date is used
																// when present.
																Long state = (Long) resultRow.get("deadlinetaskstate");
																if(state > ActivityState.SUSPENDED.getStateNumber()) {
																	currentTime = (Long) resultRow.get("taskFinish");
																	if(resultRow.containsKey(sName+"_close")) {
																		value = resultRow.get(sName+"_close");
																	}
																}
																
																List<Long> deadlineTimesFromValue = (List<Long>) value;
																// Each difference is turned into a day string and
																// the strings are joined with <br>, one line per
																// deadline.
																List<Float> deadlineTimes = deadlineTimesFromValue.stream().map(Long::floatValue)
																		.collect(Collectors.toList());
																List<String> deadlineTimesDisplayValues = new ArrayList<>();
																
																for (Float deadlineTime : deadlineTimes) {
																	
																	displayValue = prepareDeadlineDaysValue(deadlineTime, currentTime);
																	deadlineTimesDisplayValues.add(displayValue);
																	
																}
																
																displayValue = String.join("<br>", deadlineTimesDisplayValues);
																advanceSearchVariableType = AdvanceSearchVariableType.DEADLINE;
															}else if (sName.compareTo("processDeadline") == 0) {
																// Only a Long difference is formatted; a missing or
																// non-numeric process deadline shows the literal
																// brak, and the type is set to DEADLINE either way.
																if (value instanceof Long) {
																	
																	long currentTime = (new Date()).getTime();
																	// Same rule as for tasks: past SUSPENDED, the
																	// process finish time and the _close difference are
																	// used instead of the current time.
																	Long state = (Long) resultRow.get("deadlineprocstate");
																	if(state > ActivityState.SUSPENDED.getStateNumber()) {
																		currentTime = (Long) resultRow.get("procFinish");
																		if(resultRow.containsKey(sName+"_close")) {
																			value = resultRow.get(sName+"_close");
																		}
																	} 
																	
																	float deadlineTime = (((Long) value).floatValue());
																	
																	displayValue = prepareDeadlineDaysValue(deadlineTime, currentTime);
																	
																} else {
																	displayValue = "brak";
																}
																advanceSearchVariableType = AdvanceSearchVariableType.DEADLINE;
															} else if (value instanceof Long) {
																// Start and finish timestamps are formatted as dates
																// unless the related state is still open; other Long
																// variables go through the DataField formatter.
																if (sName.compareTo("procStart") == 0
																		|| sName.compareTo("procFinish") == 0
																		|| sName.compareTo("taskStart") == 0
																		|| sName.compareTo("taskFinish") == 0) {
																	String sState = "closed";
																	// The finish column uses the row state resolved
																	// above, the process finish uses procTempState, and
																	// start columns keep closed, so a start date is
																	// always shown.
																	if (sName.compareToIgnoreCase("taskFinish") == 0) {
																		if (sProcessTaskState != null) {
																			sState = sProcessTaskState;
																		} else {
																			Object state = resultRow.get("taskState");
																			if (state != null) {
																				sState = state.toString();
																			}
																		}
																	} 
																    else if (sName.compareToIgnoreCase("procFinish") == 0) {
																		sState = resultRow.get("procTempState").toString();
																	}																
																	// A numeric state below the COMPLETED number, or a
																	// textual state starting with open, shows n/a and
																	// clears the raw value; for example, a task finish
																	// with state open.running shows n/a.
																	boolean bNoDate = false;
																	try {
																		long lState = (new Long(sState)).longValue();
																		if (lState < ProcessState.COMPLETED.getStateNumber()) {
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
																	if (bNoDate == false) {
																		displayValue = sdf.format(new Date(((Long) value).longValue()));
																	}
																}else {
																	// Non-date Long variables are formatted through
																	// their DataField after conversion to a double.
																	displayValue = displayValueBuilder.buildDisplayValue(
																			wfProcess.getDataField(sName),
																			getValueToFormat(String.valueOf(value)));
																}
															} else if ("INTEGER".equals(elasticResultConverterParameters.getHmSubTypeVariables().get(sName))) {
																// A null value becomes an empty string, which
																// getValueToFormat turns into 0.0, so with a
																// DataField present an empty integer shows as a
																// formatted zero.
																value = value != null ? value : "";
																DataField dataField = wfProcess.getDataField(sName);
																// Multi-valued integers are separated by ";". Each
																// part is formatted on its own, and parts that
																// format to null are dropped before joining.
																displayValue = Arrays.stream(value.toString().split(";"))
																		.map(partialResult -> {
																			// Without a DataField every part maps to null and is
																			// dropped, giving an empty display value.
																			if(dataField == null) {
																				return null;
																			}
																			return displayValueBuilder.buildDisplayValue(dataField,
																					getValueToFormat(partialResult)); 
																		})
																		.filter(Objects::nonNull)
																		.collect(Collectors.joining(";"));
															} else if (value instanceof Double
																	|| "AMOUNT".equals(elasticResultConverterParameters.getHmSubTypeVariables().get(sName))
																	|| "FLOAT".equals(elasticResultConverterParameters.getHmSubTypeVariables().get(sName))
																	|| "AMOUNT".equals(elasticResultConverterParameters.getHmTypeVariables().get(sName))
																	|| "FLOAT".equals(elasticResultConverterParameters.getHmTypeVariables().get(sName))) {
																// As in the integer branch, parts that format to
																// null are dropped here before joining.
																value = value != null ? value : ""; 
																// Example: 1,5;2,25 is split into two parts, each
																// parsed with the comma read as a decimal point,
																// formatted by the DataField and joined again with a
																// semicolon.
																DataField dataField = wfProcess.getDataField(sName);
																displayValue = Arrays.stream(value.toString().split(";"))
																		.map(partialResult -> {
																			if(dataField == null) {
																				return null;	
																			}
																			return displayValueBuilder.buildDisplayValue(dataField,
																					getValueToFormat(partialResult)); 
																		})
																		.filter(Objects::nonNull )
																		.collect(Collectors.joining(";"));
															} else if("BOOLEAN".equalsIgnoreCase(sType)) {
																// Only the exact raw string true shows the yes
																// message; any other value, including empty, shows
																// the no message.
																displayValue = "true".equals(sValue) ? MessageHelper.getMessage("Tak") : MessageHelper.getMessage("Nie");
															}else if (value instanceof String) {
																// Strings arrive here already HTML-escaped unless
																// they are table variables or the call is an export.
																displayValue = (String) value;
															}
															
															// Column-specific post-processing follows; a null
															// display value is normalised to an empty string and
															// skips it.
															if (displayValue == null) {
																displayValue = "";
															} else if (sName.compareToIgnoreCase("procStateSelect") == 0) {
																// State texts are translated by LanguageUtils, with
																// true selecting process state names here and false
																// task state names below.
																displayValue = LanguageUtils.changeStateName(displayValue, true);
															} else if (sName.compareToIgnoreCase("taskStateSelect") == 0) {
																// The untranslated state is stored so that a
																// taskFinish column formatted later in the same row
																// sees it.
																sProcessTaskState = displayValue;
																displayValue = LanguageUtils.changeStateName(displayValue, false);
															} else if (sName.compareToIgnoreCase("processType") == 0) {
																// The column holds a process definition id, which is
																// replaced by the localized process name from the
																// package resources.
																String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(displayValue);
																
																displayValue = xpdl.getString(
																		XpdlKey.forPackage(packageId).forProcess(displayValue).getKey());
															} else if (sName.compareToIgnoreCase("procName") == 0) {
																// A process name containing the process_name_mask
																// placeholder gets it replaced by the localized name
																// mask of this row's process definition.
																if (displayValue.contains("process_name_mask")) {
																	String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
	
																	String mainPart = xpdl.getString(XpdlKey.forPackage(packageId)
																			.forProcess(procDefId)
																			.forProcessNameMask()
																			.getKey());
																	displayValue = displayValue.replace("process_name_mask", mainPart);
																}
															} else if (sName.compareToIgnoreCase("taskUser") == 0) {
																// Assigned users are decorated with their
																// delegations; for process rows activityid is empty,
																// no delegation entry exists, and the raw text is
																// kept.
																displayValue = getDisplayValueForTaskUsers(sValue, delegationActivities.get(activityid));
																avf.setViewname(MessageHelper.getMessage("Wykonawca"));
																advanceSearchVariableType = AdvanceSearchVariableType.USER;
															} else if (sName.compareToIgnoreCase("procInitiator") == 0) {
																advanceSearchVariableType = AdvanceSearchVariableType.USER;
															}
															
															// Each semicolon-separated username is replaced by
															// its full name, unknown names stay as they are; for
															// example, u1;u2 becomes two full names joined by a
															// semicolon.
															if("USERNAME".equals(hmExTypeVariables.get(sName))) {
																displayValue = Arrays.asList(sValue.split(";")).stream().map(partialValue -> mapVariableToUserFullName(partialValue))
		                            							.collect(Collectors.joining(";"));
																advanceSearchVariableType = AdvanceSearchVariableType.USER;
															}
															
															// Existing comment for split(-1) aside, blank parts
															// become a single space and every part is
															// HTML-escaped; for example, a;;b becomes a; ;b,
															// while a single blank part yields an empty string.
															if (elasticResultConverterParameters.getDisplayedInOneRowTableVariables().contains(sName) && !elasticResultConverterParameters.isExport()) {
																List<String> partialValues = Arrays.asList(displayValue.split(";", -1)).stream() // without -1 empty values would be ignored
																	.map(partialValue -> {
																		if(StringUtils.isBlank(partialValue)) {
																			// keep space for white character for not having an empty value
																			// so even for empty value, the same amount of html <br> are returned so the table looks the same
																			return " ";
																		}
																		return partialValue;
																	}).map(StringEscapeUtils::escapeHtml4).collect(Collectors.toList());
																if(partialValues.isEmpty() || (partialValues.size() == 1 && StringUtils.isBlank(partialValues.get(0)))) {
																	displayValue = "";
																} else {
																	displayValue = String.join(";", partialValues);
																}
															}
															
															// The variable stores both the raw value and the
															// formatted display value; sValue is null for dates
															// of open items.
															av = new AdvanceSearchResult.AdvanceVariable(sName, sValue);
															av.setPosition(avf.getPosition());
															av.setDisplayValue(displayValue);
															av.setViewname(avf.getViewname());
															av.setType(sType);															
															av.setAdvanceSearchVariableType(advanceSearchVariableType);
															av.setTableVariable(isTableVariable);
														} catch (Exception e) {
															log.error(e.getMessage(), e);
														}
													}
													// Unchecked variables and those that failed
													// formatting leave av null and are not added.
													if(av != null) {
														ar.getAlVariables().add(av);														
													}
												}

			// Links and actions are built only for screen output; exported results carry neither.
			if (elasticResultConverterParameters.isExport() == false) {

				// Appended to the resume, suspend, abort and delete URLs so those actions can
				// return to the same search.
				StringBuilder redirectionParameters = new StringBuilder();

				redirectionParameters.append("&").append("searchId").append("=")
						.append(elasticResultConverterParameters.getSearchId());
				if (StringUtils.isNotBlank(elasticResultConverterParameters.getSource())) {
					redirectionParameters.append("&").append("source").append("=")
							.append(elasticResultConverterParameters.getSource());
				}

				if (bTaskTableUse) {
					long lState = ((Long) resultRow.get("taskState")).longValue();
					// Assigned usernames are compared after whitespace removal, so the current
					// user must match one comma-separated entry exactly.
					List<String> assignedUsers = getUsersFromRaw((String)resultRow.get("taskUser")); 

					// Open (below COMPLETED), not suspended and assigned to the current user: the
					// user gets execute and details links; any other task gets details only.
					if (lState < ProcessState.COMPLETED.getStateNumber() && assignedUsers.contains(sUserName)
							&& lState != ActivityState.SUSPENDED.getStateNumber()) {
						sLink = "<a href=\"ProcesActivity.do?activityId=" + activityid + "&processKey=" + procid
								+ "&acceptanceSource=view&viewId=" + textViewId + "\">"
								+ oMessage.getString("Wykonaj") + "</a>";

					
						sLink += " | <a href=\"ShowDetailHistory.do?histActivityId=" + activityid + "&ProcessId="
								+ procid + "&key=" + elasticResultConverterParameters.getProcessKey().get(activityid) + "&acceptanceSource=view&viewId="
								+ textViewId + "\">" + oMessage.getString("Szczegoly") + "</a>";

						ar.addAction(ViewResultAction.ofOpenActivity(procid, activityid, elasticResultConverterParameters.getViewId()));
						ar.addAction(ViewResultAction.ofShowActivityDetails(procid, activityid, elasticResultConverterParameters.getViewId(), elasticResultConverterParameters.getProcessKey().get(activityid)));
					} else {
						sLink = "<a href=\"ShowDetailHistory.do?histActivityId=" + activityid + "&ProcessId=" + procid
								+ "&key=" + elasticResultConverterParameters.getProcessKey().get(activityid) + "&acceptanceSource=view&viewId=" + textViewId
								+ "\">" + oMessage.getString("Szczegoly") + "</a>";

						ar.addAction(ViewResultAction.ofShowActivityDetails(procid, activityid, elasticResultConverterParameters.getViewId(), elasticResultConverterParameters.getProcessKey().get(activityid)));
						// A suspended task additionally gets a confirmed resume link and action.
						if (lState == ActivityState.SUSPENDED.getStateNumber()) {
							sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
									+ oMessage.getString("Czy_na_pewno_chcesz_przywrocic")
									+ "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"ResumeActivity.do?ActivityId="
									+ activityid + "&ProcessId=" + procid + "&viewId=" + textViewId
									+ redirectionParameters.toString()
									+ "\",  preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)'>"
									+ oMessage.getString("Przywroc_zadanie") + "</a>";
							ar.addAction(ViewResultAction.ofResumeActivity(procid, activityid));
						}
					}
					// Admins may abort or suspend any task whose state number is below SUSPENDED,
					// independent of assignment.
					if (bAdmin && lState < ActivityState.SUSPENDED.getStateNumber()) {
						// admin has rights to abort the task and
						// to stop the task.
						sLink = sLink + " | <a href=\"javascript://nop/\" onclick=\"javascript:abortActivity('"
								+ procid + "','" + activityid + "');\">" + oMessage.getString("Anuluj_zadanie")
								+ "</a>";

						sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
								+ oMessage.getString("Czy_na_pewno_chcesz_zawiesic")
								+ "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"SuspendActivity.do?ActivityId="
								+ activityid + "&ProcessId=" + procid + "&viewId=" + textViewId
								+ redirectionParameters.toString()
								+ "\",  preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)'>"
								+ oMessage.getString("Zawies_zadanie") + "</a>";
						ar.addAction(ViewResultAction.ofAbortActivity(procid, activityid));
	                	ar.addAction(ViewResultAction.ofSuspendActivity(procid, activityid));
					}
				} else { // process table used
					String processTempType = (String)resultRow.get("procDefId");

					String procTempState = (String)resultRow.get("procTempState");

					int iRight = -1;
					if (processRemovalRights.get(processTempType) != null)
						iRight = processRemovalRights.get(processTempType).intValue();
					else {// check the rights to remove process
						// The delete right is checked for the custom right node of this process
						// definition and cached for the rest of the call.
						iRight = Authorization.checkRight(RightTreeBuilder.builder().system().workflow().processes().delete().custom(processTempType).build(),
								elasticResultConverterParameters.getUserRights(), elasticResultConverterParameters.getUserGroupRights());
						processRemovalRights.put(processTempType, iRight);
					}
					
					// The history link and action are added for every process row, whatever the
					// rights.
					sLink = "<a href=\"ShowProcessHistory.do?ProcessId=" + procid + "&key=" + elasticResultConverterParameters.getProcessKey().get(procid) + "\">"
							+ oMessage.getString("Historia") + "</a>";
					ar.addAction(ViewResultAction.ofShowProcessHistory(procid, elasticResultConverterParameters.getProcessKey().get(procid)));
					// With the delete right, open processes also get a confirmed abort link;
					// delete is offered for open and closed processes alike.
					if (iRight == 0) // right to remove - allowed
					{
						if (procTempState != null && procTempState.startsWith("open"))
						{
							sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
									+ oMessage.getString("Czy_na_pewno_chcesz_anulowac")
									+ "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"AbortProcess.do?ProcessId="
									+ procid + "&viewId=" + textViewId + redirectionParameters.toString()
									+ "\",  preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)'>"
									+ oMessage.getString("Anuluj") + "</a>";
							ar.addAction(ViewResultAction.ofAbortProcess(procid));
						}

						sLink = sLink + " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
								+ oMessage.getString("Czy_na_pewno_chcesz_usunac")
								+ "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteProcess.do?ProcessId="
								+ procid + redirectionParameters.toString()
								+ "\",  preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)'>"
								+ oMessage.getString("Usun") + "</a>";
						ar.addAction(ViewResultAction.ofDeleteProcess(procid));
					}


				}
				// Holds the HTML links built above; the action list on the result holds the same
				// operations for clients that use actions.
				ar.setSearchLink(sLink);

			}
			// Performers are resolved only for activity rows, since process rows have an empty
			// activityid.
			String taskUser = (String)resultRow.get("taskUser");
			if (taskUser != null && StringUtils.isNotBlank(activityid)) {
				resolvePerformers(resultRow, delegationActivities, ar);

			}
			alResult.add(ar);
		}
		return alResult;
	}

	/**
	 * deadlineTime is reference time minus deadline in milliseconds; the result reads calendar
	 * days, then in parentheses days with free days removed.
	 */
	private String prepareDeadlineDaysValue(Float deadlineTime, long currentTime) {
		// Differences outside this range are shown as brak instead of being converted.
		if(deadlineTime < -4000000000000f || deadlineTime > 4000000000000f) {
			return "brak";
		} 
			
		// Milliseconds to days rounded to two decimals; for example, 129,600,000 ms becomes 1.5.
		float deadlineInDays = deadlineTime / 1000 / 3600 / 24;
        deadlineInDays = Math.round(deadlineInDays * 100f) / 100f;
        
        // Equals the deadline timestamp itself, because deadlineTime is currentTime minus the
        // deadline when the same reference time is passed in.
        float deadlinePeriod = currentTime - deadlineTime;
		long freeDaysInDeadlinePeriod = 0L;
        // Before the deadline, working days are counted from now to the deadline; the earlier
        // timestamp is always passed first to FreeDaysHelper.
        if(deadlineInDays < 0) {
        	// Example: deadlineInDays -3.0 and 1 working day give floor(-3.0) + 1 = -2 free days,
        	// so the adjusted value is -1.0.
        	long workingDays = FreeDaysHelper.getWorkingDays(currentTime, (long)deadlinePeriod);
        	freeDaysInDeadlinePeriod = (long)Math.floor(deadlineInDays) + workingDays;
        } else {
        	// Example: 3.0 days overdue with 1 working day in between gives ceil(3.0) - 1 = 2 free
        	// days, and the result is 3.0 (1.0).
        	long workingDays = FreeDaysHelper.getWorkingDays((long)deadlinePeriod, currentTime);
        	freeDaysInDeadlinePeriod = (long)Math.ceil(deadlineInDays) - workingDays;
        }
		
        // Removes the free days, 86,400,000 ms each, from the difference and rounds again to two
        // decimals.
        float deadlineInDaysWithoutFreeDays = (deadlineTime - freeDaysInDeadlinePeriod * 86400000) / 1000 / 3600 / 24;
		deadlineInDaysWithoutFreeDays = Math.round(deadlineInDaysWithoutFreeDays * 100f) / 100f;

        return String.valueOf(deadlineInDays) + " (" + String.valueOf(deadlineInDaysWithoutFreeDays) + ")";
	}

	/**
	 * Process details are put first and variables added with putAll, so a variable with the same
	 * name as a detail key replaces it.
	 */
	private Map<String, Object> convertESProcessResultsToJDBCResultSet(ProcessModel processModel,
			SearchFormModelDto searchFormModelDto, String language, Map<String, String> searchedVariables,
			List<String> filteredVariables, Map<String, String> sorters) {
		Map<String, Object> row = getProcessDetailsRows(processModel.getProcessDetails(),
				searchFormModelDto.getProcessDetailsSearchModel(), language);
		row.putAll(getVariableValuesRow(searchedVariables, filteredVariables, processModel.getHeaderVariables(),
				processModel.getVariableSetVariables(), processModel.getVariableSetVariablesFiltered(), sorters));
		return row;
	}

	/**
	 * procid and procDefId are always put; every other key only when its column is shown, so
	 * absent keys later read as null.
	 */
	private Map<String, Object> getProcessDetailsRows(ProcessDetails processDetails,
			ProcessDetailsSearchModelDto processDetailsSearchModelDto, String language) {
		Map<String, Object> row = new HashMap<>();

		row.put("procid", processDetails.getProcessId());
		row.put("procDefId", processDetails.getProcessDefId());
		if (processDetailsSearchModelDto.getName().getExtraValueSearchModel().isShowColumn()) {
			// Localized name and description are picked by language code from the model's
			// per-language map.
			row.put("procName", processDetails.getName().get(language));
		}
		if (processDetailsSearchModelDto.getDescription().getExtraValueSearchModel().isShowColumn()) {
			row.put("procDescr", processDetails.getDescription().get(language));
		}
		if (processDetailsSearchModelDto.getProcessDefinitionId().getExtraValueSearchModel().isShowColumn()) {
			row.put("processType", processDetails.getProcessDefId());
		}
		if (processDetailsSearchModelDto.getCreatedDate().getExtraValueSearchModel().isShowColumn()) {
			row.put("procStart", processDetails.getStartedDate().getTime());
		}
		// procTempState is stored alongside the finish date because the finish formatting in
		// convert reads it to tell open from closed processes.
		if (processDetailsSearchModelDto.getFinishedDate().getExtraValueSearchModel().isShowColumn()) {
			if (Objects.nonNull(processDetails.getEndDate())) {
				row.put("procFinish", processDetails.getEndDate().getTime());
			}
			row.put("procTempState", processDetails.getState().getStateText());
		}
		if (processDetailsSearchModelDto.getInitiator().getExtraValueSearchModel().isShowColumn()) {
			row.put("procInitiator", resolveUserName(processDetails.getInitiator()));
		}
		// With the state column shown, both procStateSelect and procTempState hold the state text.
		if (processDetailsSearchModelDto.getState().getExtraValueSearchModel().isShowColumn()){
			row.put("procStateSelect", processDetails.getState().getStateText());
			row.put("procTempState", processDetails.getState().getStateText());
		} 
		// With the state column shown, one difference is stored depending on state; otherwise the
		// live difference is stored and the close difference is added as well.
		if(processDetailsSearchModelDto.getDeadlineTimeDays().getExtraValueSearchModel().isShowColumn()) {
			if(row.containsKey("procStateSelect")) {
				// Example: an open process whose deadline passed two days ago stores 172,800,000.
				if(processDetails.getState().getStateText().startsWith("open")) {
					long currentTime = (new Date()).getTime();
					if(Objects.nonNull(processDetails.getDeadlineDate())) {
						row.put("processDeadline", currentTime - processDetails.getDeadlineDate().getTime());
					}
				} else if (processDetails.getState().getStateText().startsWith("closed") && Objects.nonNull(processDetails.getDeadlineDate())) {
					// A closed process measures from its end date instead of the current time.
					row.put("processDeadline", processDetails.getEndDate().getTime() - processDetails.getDeadlineDate().getTime());				
				}
			} else { 
				long currentTime = (new Date()).getTime();
				// The end-date difference is stored only when an end date exists.
				if (Objects.nonNull(processDetails.getDeadlineDate())) {
					row.put("processDeadline", currentTime - processDetails.getDeadlineDate().getTime());
					if (Objects.nonNull(processDetails.getEndDate())) {
						row.put("processDeadline_close",  processDetails.getEndDate().getTime() - processDetails.getDeadlineDate().getTime());
					}
				}
			} 
			// Always stored in this block; convert reads it to choose the reference time for the
			// deadline column.
			row.put("deadlineprocstate", processDetails.getState().getStateNumber());
			// Ensures that procFinish and procTempState, which the deadline renderer reads, are
			// present when an end date exists, even when the finish column is hidden.
			if(!row.containsKey("procFinish") && Objects.nonNull(processDetails.getEndDate())) {
				row.put("procFinish", processDetails.getEndDate().getTime());
				if(!row.containsKey("procTempState")) {
					row.put("procTempState", processDetails.getState().getStateText());
				}
			}
		}
		return row;
	}

	private Map<String, Object> convertESActivityResultsToJDBCResultSet(ActivityModel activityModel,
																		SearchFormModelDto searchFormModelDto, String language, Map<String, String> searchedVariables,
																		List<String> filteredVariables, Map<String, String> sorters,
																		Map<String, List<ActivityReplacement>> delegationActivities) {
		// Process keys, then activity keys, then variables, each later putAll replacing equal keys
		// from earlier ones.
		Map<String, Object> row = getProcessDetailsRows(activityModel.getProcessDetails(),
				searchFormModelDto.getProcessDetailsSearchModel(), language);
		row.putAll(getActivityDetailsRows(activityModel.getActivityDetails(),
				searchFormModelDto.getActivityDetailsSearchModel(), language, delegationActivities));
		row.putAll(getVariableValuesRow(searchedVariables, filteredVariables, activityModel.getHeaderVariables(),
				activityModel.getVariableSetVariables(), activityModel.getVariableSetVariablesFiltered(), sorters));
		return row;
	}

	/**
	 * Also records the activity's replacements in delegationActivities, which convert reads after
	 * all rows are built.
	 */
	private Map<String, Object> getActivityDetailsRows(ActivityDetails activityDetails,
			ActivityDetailsSearchModelDto activityDetailsSearchModel, String language,
			Map<String, List<ActivityReplacement>> delegationActivities) {
		Map<String, Object> row = new HashMap<>();

		String activityId = activityDetails.getActivityId();
		// These four keys are always present; taskStart needs a non-null activation date since
		// getTime is called unconditionally.
		row.put("activityid", activityId);
		row.put("activitydefinitionid", activityDetails.getActivityDefId());
		row.put("taskState", activityDetails.getState().getStateNumber());
		row.put("taskStart", activityDetails.getActivatedDate().getTime());
		if (activityDetailsSearchModel.getName().getExtraValueSearchModel().isShowColumn()
				&& Objects.nonNull(activityDetails.getName())) {
			row.put("taskName", activityDetails.getName().get(language));
		}
		if (activityDetailsSearchModel.getState().getExtraValueSearchModel().isShowColumn()){
			row.put("taskStateSelect", activityDetails.getState().getStateText());
		}
		if (activityDetailsSearchModel.getCreatedDate().getExtraValueSearchModel().isShowColumn()
				&& Objects.nonNull(activityDetails.getActivatedDate())) {
			row.put("taskStart", activityDetails.getActivatedDate().getTime());
		}
		// taskStateSelect is added with the finish date so the finish formatting in convert can
		// tell open tasks apart.
		if (activityDetailsSearchModel.getFinishedDate().getExtraValueSearchModel().isShowColumn()
				&& Objects.nonNull(activityDetails.getEndDate())) {
			row.put("taskFinish", activityDetails.getEndDate().getTime());
			if (!row.containsKey("taskStateSelect")) {
				row.put("taskStateSelect", activityDetails.getState().getStateText());
			}
		}
		if (activityDetailsSearchModel.getDeadlineName().getExtraValueSearchModel().isShowColumn()) {
			List<ActivityDeadline> deadlines = activityDetails.getDeadlines();
			// Deadline names joined with <br>, or an empty string when there are no deadlines.
			String deadlineName =
					Objects.isNull(deadlines) || deadlines.isEmpty()
							? ""
							: deadlines.stream().map(ActivityDeadline::getName).collect(Collectors.joining("<br>"));
			row.put("taskDeadlineName", deadlineName);
		}
		if (activityDetailsSearchModel.getDeadlineTimeDays().getExtraValueSearchModel().isShowColumn()) {
			List<ActivityDeadline> deadlines = activityDetails.getDeadlines();
			// Deadline dates in epoch milliseconds, kept in the order of the deadline list so they
			// line up with the names column.
			List<Long> deadlineDates =
					Objects.isNull(deadlines) || deadlines.isEmpty()
					? Collections.emptyList()
					: deadlines.stream().map(ActivityDeadline::getDate)
					.map(Date::getTime).collect(Collectors.toList());
			// Read by convert to pick the current time or the finish time as reference.
			row.put("deadlinetaskstate", activityDetails.getState().getStateNumber());
			// This mirrors the process deadline logic, with one difference per deadline. Without
			// the state column, the live list is stored and the "_close" list only when the task
			// has an end date.
			if (activityDetailsSearchModel.getState().getExtraValueSearchModel().isShowColumn() && CollectionUtils.isNotEmpty(deadlineDates)) {
				// Example: a closed task that ended one day after its deadline stores 86,400,000
				// in its list.
				if (activityDetails.getState().getStateText().startsWith("open")) {
					long currentTime = (new Date()).getTime();
					List<Long> taskDeadlines = new ArrayList<>();
					deadlineDates.forEach(deadlineDate -> taskDeadlines.add(currentTime
							- deadlineDate));
					row.put("taskDeadline", taskDeadlines);
				} else if (activityDetails.getState().getStateText().startsWith("closed")) {
					List<Long> taskDeadlines = new ArrayList<>();
					deadlineDates.forEach(deadlineDate -> taskDeadlines.add(activityDetails.getEndDate().getTime()
							- deadlineDate));
					row.put("taskDeadline", taskDeadlines);
				}
			} else {
				// Both lists are built in one pass, so _close entries line up with the live
				// entries one to one.
				if (CollectionUtils.isNotEmpty(deadlineDates)) {
					long currentTime = (new Date()).getTime();
					List<Long> taskDeadlines = new ArrayList<>();
					List<Long> taskDeadlinesClose = new ArrayList<>();
					deadlineDates.forEach(deadlineDate -> {
						taskDeadlines.add(currentTime
								- deadlineDate);
						if (activityDetails.getEndDate() != null) {
							taskDeadlinesClose.add(activityDetails.getEndDate().getTime()
									- deadlineDate);
						}
					});
					row.put("taskDeadline", taskDeadlines);
					if (activityDetails.getEndDate() != null) {
						row.put("taskDeadline_close", taskDeadlinesClose);
					}
				}
			}
			// Provides the finish time the deadline renderer reads even when the finish column is
			// hidden.
			if(!row.containsKey("taskFinish") && activityDetails.getEndDate() != null) {
				row.put("taskFinish", activityDetails.getEndDate().getTime());
			}
		}

		List<UserModel> assignments = activityDetails.getAssignments();
		// Assigned usernames joined with commas, with no space, which getUsersFromRaw and
		// resolvePerformers split again; empty when there are no assignments.
		String users = Objects.isNull(assignments)
				? ""
				: assignments.stream().map(this::resolveUserName).collect(Collectors.joining(","));
		row.put("taskUser", users);

		List<ActivityReplacement> replacements = activityDetails.getReplacements();
		// Number of replacements, or the number of assignments when there are none.
		int delegationsCount = Objects.isNull(replacements) ? 0 : replacements.size();
		if (delegationsCount == 0){
			delegationsCount = Objects.isNull(assignments) ? 0 : assignments.size();
		}
		row.put("delegationsCount",  delegationsCount);

		// An entry is stored for every activity, empty when there are no replacements, so lookups
		// in convert only miss for process rows.
		delegationActivities.put(activityId, Objects.isNull(replacements) ? Collections.emptyList() : replacements);
		return row;
	}
	
	/**
	 * Prefers the current username for the stored id; when the id is unknown the username saved in
	 * the index is used.
	 */
	private String resolveUserName(UserModel user) {
		try {
			return userIdCache.getUsernameById(user.getUserId());
		} catch(UserNotFoundException e) {
			return user.getUserName();
		}
	}

	/**
	 * Lookup order per shown variable: header variables, then filtered variable sets when the
	 * variable has a search value and a filtered set holds it, then all variable sets; a variable
	 * found nowhere gets no key.
	 */
	private Map<String, Object> getVariableValuesRow(Map<String, String> searchedVariables,
			List<String> filteredVariables, Map<String, ValueModel> headerVariables,
			List<Map<String, ValueModel>> variableSetVariables,
			List<Map<String, ValueModel>> variableSetVariablesFiltered, Map<String, String> sorters) {
		Map<String, Object> row = new HashMap<>();
		searchedVariables.forEach((variableName, variableType) -> {
			if(Objects.nonNull(headerVariables) && headerVariables.containsKey(variableName)) {
				ValueModel valueModel = headerVariables.get(variableName);
				row.put(variableName, convertValueModelToString(resolveValueModelType(valueModel, variableType), variableType));
			} else if(filteredVariables.contains(variableName) && variableSetVariablesFiltered != null && variableSetVariablesFiltered.stream().
					anyMatch(variableSetVariableFiltered -> variableSetVariableFiltered.containsKey(variableName))) {
				processVariableRow(variableSetVariablesFiltered, sorters, variableName, variableType, row);
			} else if(Objects.nonNull(variableSetVariables) && variableSetVariables.stream().
					anyMatch(variableSetVariable -> variableSetVariable.containsKey(variableName))) {
				processVariableRow(variableSetVariables, sorters, variableName, variableType, row);
			}
		});

		return row;
	}

	/**
	 * Collects the variable's value from every set entry that has it; ASC sorts ascending, any
	 * other sorter value descending; values are joined with semicolons.
	 */
	private void processVariableRow(List<Map<String, ValueModel>> variableSetVariables, Map<String, String> sorters, String variableName, String variableType, Map<String, Object> row) {
		
		List<ValueModel> valueModels = variableSetVariables.stream().map(variableSetVariable -> variableSetVariable.get(variableName)).filter(Objects::nonNull).collect(Collectors.toList());
		if(!valueModels.isEmpty()) {
			if(sorters.containsKey(variableName)) {
				String sortOrder = sorters.get(variableName);
				// Example: INTEGER values 3, 1, 2 with ASC give 1;2;3, with DESC 3;2;1.
				if(sortOrder.equalsIgnoreCase("ASC")) {
					row.put(variableName, getJoinedValue(getSortedValuesByType(valueModels, variableType,false), variableType));
				} else {
					row.put(variableName, getJoinedValue(getSortedValuesByType(valueModels, variableType,true), variableType));
				}
			} else {
				row.put(variableName, getJoinedValue(valueModels, variableType));

			}
		}
	}

	/**
	 * Null becomes an empty string; DATE and DATETIME use their own patterns; any other type uses
	 * String.valueOf.
	 */
	private String convertValueModelToString(Object value, String type) {
		if(Objects.isNull(value)) {
			return "";
		}
		if(type.equalsIgnoreCase("DATE")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			return sdf.format(value);
		}
		if(type.equalsIgnoreCase("DATETIME")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format(value);
		}
		return String.valueOf(value);
	}

	/**
	 * Sorts by the typed getter matching the type, falling back to the text value;
	 * Comparator.comparing throws NullPointerException when a compared value is null.
	 */
	private List<ValueModel> getSortedValuesByType(List<ValueModel> values, String type, boolean reversed) {
		if (CollectionUtils.isEmpty(values)) {
			return Collections.emptyList();
		}
		Comparator comparator;
		if(type.equalsIgnoreCase("DATE") || type.equalsIgnoreCase("DATETIME")) {
			comparator = Comparator.comparing(ValueModel::getDateValue);
		} else if(type.equalsIgnoreCase("AMOUNT") || type.equalsIgnoreCase("FLOAT")) {
			comparator = Comparator.comparing(ValueModel::getBigDecimalValue);
		} else if(type.equalsIgnoreCase("INTEGER")) {
			comparator = Comparator.comparing(ValueModel::getIntegerValue);
		} else if(type.equalsIgnoreCase("BOOLEAN")){
			comparator = Comparator.comparing(ValueModel::getBooleanValue);
		} else {
			comparator = Comparator.comparing(ValueModel::getTextValue);
		}
		// Returns a new list and leaves the input untouched; reversed gives descending order.
		return (List) (reversed ? values.stream().sorted(comparator.reversed()).collect(Collectors.toList())
				: values.stream().sorted(comparator).collect(Collectors.toList()));
	}

	/**
	 * Each value is read with its typed getter and formatted, then all are joined with semicolons.
	 */
	private String getJoinedValue(List<ValueModel> valueModels,String type) {
		return valueModels.stream().map(valueModel -> convertValueModelToString(resolveValueModelType(valueModel, type), type)).collect(Collectors.joining(";"));
	}

	/**
	 * Picks the getter matching the type, case-insensitively; unknown types read the text value.
	 */
	private Object resolveValueModelType(ValueModel valueModel, String type) {
		if(type.equalsIgnoreCase("DATE") || type.equalsIgnoreCase("DATETIME")) {
			return valueModel.getDateValue();
		}
		if(type.equalsIgnoreCase("AMOUNT") || type.equalsIgnoreCase("FLOAT")) {
			return valueModel.getBigDecimalValue();
		}
		if(type.equalsIgnoreCase("INTEGER")) {
			return valueModel.getIntegerValue();
		}
		if(type.equalsIgnoreCase("BOOLEAN")) {
			return valueModel.getBooleanValue();
		}
		return valueModel.getTextValue();
	}
		
	/**
	 * Double passes through; other input has spaces removed and commas read as decimal points, so
	 * 1 234,50 becomes 1234.5; null or unparseable input gives 0.0.
	 */
	private Object getValueToFormat(Object value) {
		
		if (value instanceof Double) {
			
			return value;
		}
		return value == null ? 0.0 : NumberUtils.toDouble(value.toString().replace(" ", "").replace(",", "."));
	}

	/**
	 * Blank values are returned unchanged; on any lookup failure a warning is logged and the
	 * username itself is returned.
	 */
	private String mapVariableToUserFullName(String value) {
		if(StringUtils.isNotBlank(value)) {
			try {
				return userInfoCache.get().get(value).getFullName();
			} catch (Exception e) {
				log.warn("User {} does not exist.", value);
			}
		}
		return value;
	}
	
	/**
	 * Splits on commas and removes all whitespace from each entry; blank input gives an empty
	 * list, so u1, u2 yields u1 and u2.
	 */
	private static List<String> getUsersFromRaw(String rawUsers) {
		List<String> users = Lists.newArrayList();
		if(StringUtils.isBlank(rawUsers)) {
			return users;
		}
		for (String user : rawUsers.split(",")) {
			user = user.replaceAll("\\s", "");
			users.add(user);
		}
		return users;
	}
		
	/**
	 * Without a delegation entry the raw text is returned; otherwise users are rejoined with a
	 * comma and space, each followed by its delegations in parentheses when it has any.
	 */
	private String getDisplayValueForTaskUsers(String rawUsers, List<ActivityReplacement> delegationsInActivity) {
		if(delegationsInActivity == null) {
			return rawUsers;
		}
		
		List<String> formattedUsers = Lists.newArrayList();
		getUsersFromRaw(rawUsers).forEach(user -> {
			List<ActivityReplacement> replacement = delegationsInActivity.stream()
					.filter(activityReplacement -> activityReplacement.getDelegatedUserName().equals(user))
					.collect(Collectors.toList());
			if (replacement.isEmpty()) {
				formattedUsers.add(user);
			} else {
				formattedUsers.add(buildUserWithDelegation(user, replacement));
			}
		});
		
        // Example: u1,u2 where u2 holds one delegation from u3 gives u1, u2 (Xu3), X being the
        // translated short name of the transfer type.
        return org.springframework.util.StringUtils.arrayToDelimitedString(formattedUsers.toArray(), ", ");
	}
	 
	private String buildUserWithDelegation(String user, List<ActivityReplacement> delegations) {
		// Each delegation shows the transfer type's short name directly followed by the delegating
		// user's current username, or the stored name when the id is unknown.
		String delegationsString = delegations.stream()
				.map(delegation -> {
					String userName;
					try {
						userName = userIdCache.getUsernameById(delegation.getUserId());
					} catch(UserNotFoundException e) {
						userName = delegation.getUserName();
					}
					return delegation.getTransferType().getTanslatedShortName() + userName;
				})
				.collect(Collectors.joining(", "));
		return user + " (" + delegationsString + ")";
	}
 
	/**
	 * Sets the performers of an activity result and attaches to each the substitutions whose
	 * delegated user is that performer.
	 */
	private void resolvePerformers(Map<String, Object> resultRow, Map<String, List<ActivityReplacement>> activityReplacementsList, AdvanceSearchResult advanceSearchResult) {
        String taskUser = (String)resultRow.get("taskUser");
        if(StringUtils.isBlank(taskUser)) {
        	return;
        }
    	// Splitting with -1 keeps empty segments, so a trailing comma yields a performer with an
    	// empty name.
    	List<AdvanceProcessSearchPerformer> performers = Arrays.stream(taskUser.split(",", -1))
        		.map(String::trim)
        		.map(this::getPerformer)
                .collect(Collectors.toList());
    	advanceSearchResult.setPerformers(performers);
    	List<ActivityReplacement> activityReplacements =
    			activityReplacementsList.get((String)resultRow.get("activityid"));
		// Without a delegation entry the performers keep no substitution list at all.
		if(activityReplacements == null){
			return;
		}
        for(AdvanceProcessSearchPerformer performer : performers) {
			List<AdvanceProcessSearchSubstitution> substitutions = new ArrayList<>();
			List<ActivityReplacement> replacements = activityReplacements.stream()
					.filter(replacementCandidate -> replacementCandidate.getDelegatedUserName().equals(performer.getUserName()))
					.collect(Collectors.toList());
			// Each matching replacement becomes a substitution carrying the substituting user's
			// name, full name and mapped type.
			for (ActivityReplacement activityReplacement : replacements) {
				AdvanceProcessSearchSubstitution substitution = AdvanceProcessSearchSubstitution.builder()
						.userName(activityReplacement.getUserName())
						.fullName(getFullName(activityReplacement.getUserName()))
						.substitutionType(AdvancedProcessSearchSubstitutionType.fromTransferType(activityReplacement.getTransferType()))
						.build();
				substitutions.add(substitution);
			}
			performer.setSubstitutions(substitutions);
		}
    }

	/**
	 * Falls back to the username when the lookup throws for any reason.
	 */
	private String getFullName(String userName) {
		try {
			return userInfoCache.get(userName).getFullName();
			// in case when user is null on substitution BPMS will not allow doing null.getFullName
		} catch(Exception e) {
			return userName;
		}
	}
    
    /**
     * Builds a performer with full name, avatar flag and background color; on any failure a
     * minimal performer with the username as full name and no avatar is returned.
     */
    private AdvanceProcessSearchPerformer getPerformer(String userName) {
    	try{
    		UserInfo userInfo = userInfoCache.get(userName);
        	return AdvanceProcessSearchPerformer.builder()
            		.userName(userName)
            		.fullName(userInfo.getFullName())
            		.hasAvatar(userAvatarService.hasAvatar(userName))
            		.backgroundColor(userAvatarService.getUserBackgroundColor(userName).getCode())
            		.build();
    	} catch(Exception e){
    		return AdvanceProcessSearchPerformer.builder()
            		.userName(userName)
            		.fullName(userName)
            		.hasAvatar(false)
            		.build();
    	}
    }
}
