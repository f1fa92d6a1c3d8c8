/*
 * Decides whether one process matches the criteria of a saved search view for a given user. The
 * view's fields are loaded into a map keyed by field name, either from the view's JSON search
 * model or from its stored search variables. User-specific defaults are then substituted into that
 * map in place. The process is checked in order against its definition id, its header fields, its
 * context variables and finally its activities, and the first failing check ends with false. All
 * text comparisons share one matcher in which ';' separates alternatives, a leading '!' negates a
 * term, and '%', '*', '?', '_' act as wildcards.
 */
package com.valdador.pwfl.workflow;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.talrarex.util.FreeDaysHelper;
import com.talrarex.util.OmitWhenEmptyException;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.search.AdvanceVariableFormBuilder;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.search.sql.SimpleSQLFilter;
import com.valdador.pwfl.support.hibernate.type.Type;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.dao.advanceSearchVariable.AdvanceSearchVariableDao;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessState;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.glowroot.agent.api.Instrumentation;
import org.hibernate.type.BigIntegerType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CheckView {

	private static final Logger log = LoggerFactory.getLogger(CheckView.class);

	private static final String SWITCHED_ON = "on";
	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000), used to convert between day counts and
	 * deadline offsets.
	 */
	private static final long DAYS_MILISEC = 86400000L;

	/**
	 * Tried in this order by parseDate, so a value with seconds is parsed by the first pattern,
	 * while a day-only value fails the first two and is parsed by the last.
	 */
	private static final DateFormat[] dateFormats = new DateFormat[]{
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
		new SimpleDateFormat("yyyy-MM-dd HH:mm"),
		new SimpleDateFormat("yyyy-MM-dd")
	};

	@Autowired
	private ProcessService processService;
	@Autowired
	private ActivityFinder activityFinder;
	@Autowired
	private ActivityService activityService;
	@Autowired
	private AdvanceSearchVariableDao advanceSearchVariableDao;
	@Autowired
	private AdvanceVariableFormBuilder advanceVariableFormBuilder;
	
	/**
	 * The criteria map must contain entries for procDefId, processType and every header, task and
	 * deadline field read below, because those entries are dereferenced without a null check. The
	 * map is built anew on every call, so the in-place changes made by replaceSymbols and
	 * isViewUserAssigned do not carry over to the next call.
	 */
	@Instrumentation.TraceEntry(
		timer = "Checking if user can view process id by view", 
		message = "Checking if user [{{0}}] can view process id [{{1.getProcessId}}] by view [{{2.id}}]")
	public boolean canUserViewProcessByView(String userName, Process process, UserSearchViewTable view) {
		
		String processDefId = process.getProcessDefinition().getProcessDefinitionId();
		String searchFormModel = view.getSearchFormModel();

		// A non-blank JSON model takes precedence over the variables stored under the view id.
		Map<String, AdvanceSearchVariableTable> viewDetails = StringUtils.isNotBlank(searchFormModel)
				? getViewDetailsFromModel(searchFormModel)
				: getViewDetails(view.getId().toString());
		
		// If any field's default cannot be filled in for this user, the whole view rejects the
		// process.
		for (AdvanceSearchVariableTable value : viewDetails.values()) {
			try {
				replaceSymbols(value, userName);
			} catch (OmitWhenEmptyException e) {
				return false;
			}
		}		
		String viewProcessDefId = viewDetails.get("procDefId").getValue();
		String processType = viewDetails.get("processType").getValue();

		// A view that names neither a process definition nor a process type matches no process.
		if (StringUtils.isBlank(viewProcessDefId) && StringUtils.isBlank(processType)) {
			return false;
		}
		
		// Process access rights are checked here only when the user is the view's owner, with
		// names compared case-insensitively.
		boolean checkProcessesRight = userName.equalsIgnoreCase(view.getUserName());
		if (checkProcessesRight && !Authorization.hasAccessToProcess(userName, viewProcessDefId)) {
			return false;
		}
				
		// A blank procDefId criterion passes here. The header, body and activity checks then
		// short-circuit, so the context lookup, activity query and deadline queries run only when
		// the earlier checks pass.
		if (isValueMeetCriteria(processDefId, viewProcessDefId, false)) { 	
			boolean isViewPrivate = view.getAccessLevel().equals(ViewAccessLevel.PRIVATE);
		return isProcessHeaderMeetCriteria(process, viewDetails)
				&& isProcessBodyMeetsCriteria(process.getProcessId(), viewDetails)
				&& isAnyProcessActivityHeaderMeetCriteria(process.getProcessId(), userName, viewDetails, processDefId, isViewPrivate);
	}
		return false;
	}
	
	/**
	 * Both bounds go through the default substitution. An OmitWhenEmptyException from either one
	 * propagates to the caller.
	 */
	private void replaceSymbols(AdvanceSearchVariableTable value, String userName) throws OmitWhenEmptyException {
		value.setValue(CoreTools.setValuesForDefaults(value.getValue(), userName));
		value.setValue2(CoreTools.setValuesForDefaults(value.getValue2(), userName));
	}
	
	private Map<String, AdvanceSearchVariableTable> getViewDetails(String id) {
		List<AdvanceSearchVariableTable> viewDatas = CoreTools.getAllAdvanceSearchVariableInView(id);
		return convertToMapOfSnapshots(viewDatas);
	}

	/**
	 * A JSON parse failure is rethrown through SneakyThrows even though no checked exception is
	 * declared. Null forms are skipped, and when two forms share a name the later one replaces the
	 * earlier.
	 */
	@SneakyThrows
	private Map<String, AdvanceSearchVariableTable> getViewDetailsFromModel(String searchFormModel) {
		SearchFormModelDto searchFormModelDto = new ObjectMapper().readValue(searchFormModel, SearchFormModelDto.class);
		AdvanceVariableForm[] advanceVariableForms = advanceVariableFormBuilder.buildAdvanceFormVariables(searchFormModelDto);
		Map<String, AdvanceSearchVariableTable> singleView = new HashMap<>();

		Arrays.stream(advanceVariableForms)
				.filter(Objects::nonNull)
				.forEach(advanceVariableForm -> {
					String name = advanceVariableForm.getName();

					AdvanceSearchVariableTable advanceSearchVariableTable = AdvanceSearchVariableTable.builder()
							.id(null)
							.name(name)
							.searchMode(SearchMode.getEnum(advanceVariableForm.getSearchMode()))
							.active(advanceVariableForm.getActive())
							.value(advanceVariableForm.getValue())
							.value2(advanceVariableForm.getValue2())
							.disableFilter(advanceVariableForm.getDisableFilter())
							.showFilter(advanceVariableForm.getShowFilter())
							.position(advanceVariableForm.getPosition())
							.uppercase(advanceVariableForm.getUpperCase())
							.sortType(advanceVariableForm.getSortType())
							.build();

					singleView.put(name, advanceSearchVariableTable);

				});

		return singleView;
	}

	/**
	 * Each record is copied through toBuilder with its id cleared, so later setValue calls change
	 * the copies and not the fetched records. When names repeat, the last record wins.
	 */
	private Map<String, AdvanceSearchVariableTable> convertToMapOfSnapshots(List<AdvanceSearchVariableTable> viewDatas) {
    	Map<String, AdvanceSearchVariableTable> singleView = new HashMap<>();
		for (AdvanceSearchVariableTable viewRecord : viewDatas) {
    		singleView.put(viewRecord.getName(), viewRecord.toBuilder().id(null).build());
    	}
    	return singleView;
    }

    /**
     * A blank criterion matches anything and a null value is compared as "". With ignore-case on,
     * both sides are lower-cased before matching. The ExactSearch system property decides whether
     * terms are wrapped in wildcards.
     */
    private boolean isValueMeetCriteria(String valueToCheck, String criteriaValue, boolean ignoreCaseSensitive) {
		if (StringUtils.isBlank(criteriaValue)) {
			return true;
		}
		valueToCheck = valueToCheck != null ? valueToCheck : "";
		if (ignoreCaseSensitive) {
			valueToCheck = valueToCheck.toLowerCase();
			criteriaValue = criteriaValue.toLowerCase();
		}
		
		Boolean exactSearch = SystemProperties.getBoolean("ExactSearch");

		return compareValuesWithSearchFilters(valueToCheck,	criteriaValue, exactSearch);
	}

	/**
	 * Each ';'-separated part is sorted into the negative list (a leading '!') or the positive
	 * list. The result is false if any negative part failed. It is true if no negative part failed
	 * and at least one positive part passed. Otherwise, for example when every part is negative,
	 * the whole criterion string is matched once as a single pattern.
	 */
	static boolean compareValuesWithSearchFilters(String valueToCheck, String criteriaValue, Boolean exactSearch) {
		List<Boolean> negResults = new ArrayList<>();
		List<Boolean> posResults = new ArrayList<>();

		if (criteriaValue.contains(";")) {
			String[] values = criteriaValue.split(";");

			for (String criteriaValuePart : values) {
				performValueToCheckAndCriteriaValueComparision(valueToCheck, criteriaValuePart, exactSearch, negResults, posResults);
			}
		} else {
			performValueToCheckAndCriteriaValueComparision(valueToCheck, criteriaValue, exactSearch, negResults, posResults);
		}

		log.info("vtc:" + valueToCheck + " cv: " + criteriaValue + " pos size: " + posResults.size() + " neg size " + negResults.size());

		if (!(CollectionUtils.isNotEmpty(negResults) && negResults.contains(false))) {
			if (CollectionUtils.isNotEmpty(posResults) && posResults.contains(true)) {
				return true;
			}
		} else {
			return false;
		}

		return performComparisionWithSearchFilters(valueToCheck, criteriaValue, exactSearch);
	}

	/**
	 * In inexact mode a conjunction term is split into its words by DBUtils. A positive
	 * conjunction passes only when every word matches. A negative conjunction has each word
	 * re-prefixed with '!' and passes when at least one negated word holds, that is, when the
	 * value lacks at least one of the words.
	 */
	private static void performValueToCheckAndCriteriaValueComparision(String valueToCheck, String criteriaValue,
																	   Boolean exactSearch, List<Boolean> negResults,
																	   List<Boolean> posResults) {
		if (criteriaValue.startsWith("!")) {
			if (DBUtils.isConjunctionSearch(criteriaValue) && !exactSearch && !DBUtils.isExactQuery(criteriaValue, exactSearch)) {
				List<Boolean> tempNegValues = new ArrayList<>();
				List<String> searchValues = DBUtils
						.conjunctionValuesForLike(criteriaValue.substring(1)).stream()
						.map(value -> "!" + value)
						.collect(Collectors.toList());

				searchValues.forEach(value -> tempNegValues.add(performComparisionWithSearchFilters(valueToCheck, value, exactSearch)));

				if (!tempNegValues.contains(true)) {
					negResults.add(false);
				} else {
					negResults.add(true);
				}
			} else {
				negResults.add(performComparisionWithSearchFilters(valueToCheck, criteriaValue, exactSearch));
			}
		} else {
			if (DBUtils.isConjunctionSearch(criteriaValue) && !exactSearch && !DBUtils.isExactQuery(criteriaValue, exactSearch)) {
				List<Boolean> tempPosValues = new ArrayList<>();
				List<String> searchValues = DBUtils.conjunctionValuesForLike(criteriaValue);

				searchValues.forEach(value -> tempPosValues.add(performComparisionWithSearchFilters(valueToCheck, value, exactSearch)));

				if (!tempPosValues.contains(false)) {
					posResults.add(true);
				} else {
					posResults.add(false);
				}
			} else {
				posResults.add(performComparisionWithSearchFilters(valueToCheck, criteriaValue, exactSearch));
			}
		}
	}

	/**
	 * The value itself may hold several ';'-separated entries, and it matches if any entry
	 * satisfies the criterion. For an exact query the entry must equal the extracted exact value,
	 * or must differ from it when negated. Otherwise the criterion becomes a regex. For example,
	 * value "abc" with inexact criterion "b" becomes "*b*", then ".*b.*", which matches.
	 */
	private static boolean performComparisionWithSearchFilters(String valueToCheck, String criteriaValue, Boolean exactSearch) {
		return Arrays.stream(valueToCheck.split(";"))
				.map(value -> {
					boolean expectedResultLocal = false;
					String critieriaToCheck = criteriaValue;

					if (critieriaToCheck.startsWith("!")) {
						critieriaToCheck = critieriaToCheck.substring(1);

						if (DBUtils.isExactQuery(critieriaToCheck, exactSearch)) {
							return !compareExactQuery(critieriaToCheck, value);
						} else {
							expectedResultLocal = true;
						}
					} else if (DBUtils.isExactQuery(critieriaToCheck, exactSearch)) {
						return compareExactQuery(critieriaToCheck, value);
					}

					critieriaToCheck = prepareReqularExpression(critieriaToCheck, exactSearch);

					// expectedResultLocal is false for a plain term, so the entry must match. For
					// a negated term it is true, so the entry must not match.
					return expectedResultLocal == !value.matches(critieriaToCheck);
				}).anyMatch(BooleanUtils::isTrue);
	}

	private static boolean compareExactQuery(String criteriaValue, String valueToCheck) {
		return DBUtils.getExactQueryValue(criteriaValue).equals(valueToCheck);
	}

	/**
	 * In inexact mode, runs of spaces become '*' and the term is wrapped in '*', so "a b" becomes
	 * "*a*b*". '%' and '*' then become ".*", and '?' and '_' become ".". In exact mode no wrapping
	 * is done, so the regex must match the whole entry.
	 */
	private static String prepareReqularExpression(String criteriaValue, Boolean exactSearch) {
		if (!exactSearch) {
			criteriaValue = criteriaValue.trim().replaceAll(" +", "*");
			criteriaValue = ensureInexactValue(criteriaValue);
		}

		criteriaValue = criteriaValue.replaceAll("[%*]", ".*");
		criteriaValue = criteriaValue.replaceAll("[?_]", ".");
		return escapeSpecialRegexCharacters(criteriaValue);
	}

	/**
	 * A backslash goes before every character other than a letter, digit, '*' or '.', so the
	 * remaining punctuation matches literally. Because '.' is left alone, a '.' typed in the
	 * criterion also matches any character.
	 */
	private static String escapeSpecialRegexCharacters(String criteriaValue) {
		StringBuilder escapedString = new StringBuilder();
		for (char c : criteriaValue.toCharArray()) {
			if (!Character.isLetterOrDigit(c) && '*' != c && '.' != c) {
				escapedString.append("\\");
			}
			escapedString.append(c);
		}
		return escapedString.toString();
	}

	/**
	 * For example, "ab" becomes "*ab*", and "*ab" becomes "*ab*".
	 */
	private static String ensureInexactValue(String criteriaValue) {
		if(!criteriaValue.startsWith("*")) {
			criteriaValue = "*" + criteriaValue;
		}
		if(!criteriaValue.endsWith("*")) {
			criteriaValue = criteriaValue + "*";
		}

		return criteriaValue;
	}

	/**
	 * The processType criterion is compared with the process definition id. The initiator comes
	 * from the "Initiator" entry of the process context.
	 */
	private boolean isProcessHeaderMeetCriteria(Process process, Map<String, AdvanceSearchVariableTable> singleView) {
		if (isHeaderFieldMeetCriteria(singleView, "processType", process.getProcessDefinition().getProcessDefinitionId())) {
			if (!isHeaderFieldMeetCriteria(singleView, "procName", process.getName())) {
				return false;
			} else if (!isHeaderFieldMeetCriteria(singleView, "procDescr", process.getDescription())) {
				return false;
			}
		} else {
			return false;
		}
		String processId = process.getProcessId();
		Map<String, Object> ctx = processService.getProcessContext(processId);
		if (!isHeaderFieldMeetCriteria(singleView, "procInitiator", (String)ctx.get("Initiator"))) {
			return false;
		}
		
		// View states are mapped to ProcessState names and rejoined with ';', so they act as
		// alternatives against the process state's name.
		String viewState = singleView.get("procStateSelect").getValue();
		String convViewState = "";
		if (StringUtils.isNotBlank(viewState)) {
			String[] viewStates = viewState.split(";");
			Stream<String> convViewStates = Arrays.stream(viewStates).map(vs -> ProcessState.getState(vs).toString());
			convViewState = convViewStates.collect(Collectors.joining(";"));
		}
		if (!isValueMeetCriteria(process.getState().toString(), convViewState, false)) {
			return false;			
		}
		
		if (!isHeaderFieldMeetCriteria(singleView, "procStart", process.getStartedTime())) {
			return false;
		}
		// Only a completed process has a finish time. For any other process the value is null, and
		// a null date passes any range.
		Date procFinishTime = process.getState().compareTo(ProcessState.COMPLETED) == 0 ? process.getLastStateTime() : null;
		if (!isHeaderFieldMeetCriteria(singleView, "procFinish", procFinishTime)) {
			return false;			
		}
	
		return true;
	}
	
	/**
	 * A RANGE field is compared as a case-insensitive, inclusive string range. Any other field
	 * uses the wildcard matcher.
	 */
	private boolean isHeaderFieldMeetCriteria(Map<String, AdvanceSearchVariableTable> singleView, String viewFieldName, String processFieldValue) {
		AdvanceSearchVariableTable view = singleView.get(viewFieldName);
		
		if (view.getSearchMode() == SearchMode.RANGE) { // field was defined as range begin-end
			return isFieldBetweenCriteria(processFieldValue, view);
		} else {
		boolean ignoreCase = !isCaseSensitive(view.getUppercase());
		return isValueMeetCriteria(processFieldValue, view.getValue(), ignoreCase);
		}
	}
	
	/**
	 * Matching ignores case only when the flag equals "on" in any case. A null flag means
	 * case-sensitive.
	 */
	private boolean isCaseSensitive(String upperCase) {
		return (upperCase == null) || !(upperCase.equalsIgnoreCase(SWITCHED_ON));
	}
	
	private boolean isHeaderFieldMeetCriteria(Map<String, AdvanceSearchVariableTable> singleView, String viewFieldName, Date processFieldValue) {
		AdvanceSearchVariableTable view = singleView.get(viewFieldName);
		return isFieldBetweenCriteria(processFieldValue, view);
	}
	
	/**
	 * Both bounds are exclusive, and a null value passes. Because && binds tighter than ||, the
	 * test reads as null || (from-ok && to-ok). An unparseable bound is logged and yields false.
	 */
	private boolean isFieldBetweenCriteria(Date fieldValueToCheck, AdvanceSearchVariableTable criteria) {
		try {
			Date criteriaFromValue = StringUtils.isNotBlank(criteria.getValue()) ? parseDate(criteria.getValue()) : null;
			Date criteriaToValue = StringUtils.isNotBlank(criteria.getValue2()) ? parseDate(criteria.getValue2()) : null;
			
			if ((fieldValueToCheck == null)	
				|| ((criteriaFromValue == null) || fieldValueToCheck.after(criteriaFromValue))
				&& ((criteriaToValue == null) || fieldValueToCheck.before(criteriaToValue))) {
				return true;				
			}
		} catch (ParseException e) {
			log.error("Incorrect view field value. Can't be parsed to Date : ", e);
		}
		return false;
	}
	
	/**
	 * Formats are tried from most to least precise. SimpleDateFormat is not thread-safe, so each
	 * parse runs on a copy of the shared static instance.
	 */
	private Date parseDate(String value) throws ParseException {
		for(DateFormat format : dateFormats) {
			try {
				return ((DateFormat) format.clone()).parse(value);
			} catch (ParseException ignored) {
			}
		}
		throw new ParseException("Not found relevant date format pattern for value [" + value + "]", 0);
	}
	
	/**
	 * Only context variables that have a view field of the same name are checked, and an empty
	 * context passes.
	 */
	private boolean isProcessBodyMeetsCriteria(String processId, Map<String, AdvanceSearchVariableTable> view) {
		
		Map<String, Object> ctx = processService.getProcessContext(processId);
		
		for (String key : ctx.keySet()) {
			AdvanceSearchVariableTable viewField = view.get(key);
			if ((viewField != null) && !isBodyFieldMeetCriteria(ctx.get(key), viewField)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The check is chosen by the value's runtime type. A String without a second bound uses the
	 * wildcard matcher, while a String with a second bound uses a string range. A Boolean must
	 * equal Boolean.parseBoolean of the first bound, so any text other than "true" in any case
	 * means false. A null or unlisted type is checked as a null date, which always passes.
	 */
	private boolean isBodyFieldMeetCriteria(Object fieldValueToCheck, AdvanceSearchVariableTable viewField) {
		boolean isSingleValueFieldView = (viewField.getValue2() == null) && (fieldValueToCheck instanceof String);
		if (isSingleValueFieldView) {
		boolean ignoreCase = !isCaseSensitive(viewField.getUppercase());
		return isValueMeetCriteria(fieldValueToCheck.toString(), viewField.getValue(), ignoreCase);
		} else if (fieldValueToCheck instanceof Date) {
			return isFieldBetweenCriteria((Date)fieldValueToCheck, viewField);
		} else if (fieldValueToCheck instanceof Long) {			
			return isFieldBetweenCriteria((Long)fieldValueToCheck, viewField);
		} else if (fieldValueToCheck instanceof Double) {			
			return isFieldBetweenCriteria((Double)fieldValueToCheck, viewField);
		} else if (fieldValueToCheck instanceof String) {
			return isFieldBetweenCriteria((String)fieldValueToCheck, viewField);
		} else if (fieldValueToCheck instanceof Boolean) {
			return ((Boolean) fieldValueToCheck).booleanValue() == Boolean.parseBoolean(viewField.getValue());
		} else {
			Date fieldValue = null;
			return isFieldBetweenCriteria(fieldValue, viewField);			
		}
		
	}
	
	/**
	 * Inclusive bounds, compared lexicographically after lower-casing. For example, "b" lies
	 * within "A" to "c". A null value passes.
	 */
	private boolean isFieldBetweenCriteria(String fieldValueToCheck, AdvanceSearchVariableTable criteria) {
		try {
			String criteriaFromValue = StringUtils.isNotBlank(criteria.getValue()) ? criteria.getValue() : null;
			String criteriaToValue = StringUtils.isNotBlank(criteria.getValue2()) ? criteria.getValue2() : null;
			
			if ((fieldValueToCheck == null)	
				|| ((criteriaFromValue == null) || (fieldValueToCheck.toLowerCase().compareTo(criteriaFromValue.toLowerCase()) >= 0))
				&& ((criteriaToValue == null) || (fieldValueToCheck.toLowerCase().compareTo(criteriaToValue.toLowerCase()) <= 0))) {
				return true;				
			}
		} catch (Exception e) {
			log.error("Incorrect view field value. Can't be parsed to String : ", e);
		}
		return false;
	}
	
	/**
	 * A ';' list is treated as alternatives checked for equality. For example, "3;5" matches 5.
	 * That branch sits outside the try, so a non-numeric alternative throws to the caller.
	 * Otherwise the bounds are inclusive, so the range "1" to "10" accepts 10.
	 */
	private boolean isFieldBetweenCriteria(Long fieldValueToCheck, AdvanceSearchVariableTable criteria) {
		String fromValue = criteria.getValue();
		if (StringUtils.contains(fromValue, ";")) {
			String[] searchValues = fromValue.split(";");
			return Arrays.stream(searchValues).anyMatch(value -> Objects.equals(Long.valueOf(value), fieldValueToCheck));
		}
		try {
			Long criteriaFromValue = StringUtils.isNotBlank(fromValue) ? Long.valueOf(fromValue) : null;
			Long criteriaToValue = StringUtils.isNotBlank(criteria.getValue2()) ? Long.valueOf(criteria.getValue2()) : null;
			
			if ((fieldValueToCheck == null)	
				|| ((criteriaFromValue == null) || (fieldValueToCheck >= criteriaFromValue))
				&& ((criteriaToValue == null) || (fieldValueToCheck <= criteriaToValue))) {
				return true;				
			}
		} catch (NumberFormatException e) {
			log.error("Incorrect view field value. Can't be parsed to long : ", e);
		}
		return false;
	}
	
	/**
	 * A comma is accepted as the decimal separator, so "2,5" is read as 2.5. Alternatives must
	 * equal the value exactly as a Double.
	 */
	private boolean isFieldBetweenCriteria(Double fieldValueToCheck, AdvanceSearchVariableTable criteria) {
		String fromValue = criteria.getValue();
		if (StringUtils.contains(fromValue, ";")) {
			String[] searchValues = fromValue.split(";");
			return Arrays.stream(searchValues).anyMatch(value -> Objects.equals(Double.valueOf(value.replace(",", ".")), fieldValueToCheck));
		}
		try {
			Double criteriaFromValue = StringUtils.isNotBlank(fromValue) ? Double.valueOf(fromValue.replace(",", ".")) : null;
			Double criteriaToValue = StringUtils.isNotBlank(criteria.getValue2()) ? Double.valueOf(criteria.getValue2().replace(",", ".")) : null;
			
			if ((fieldValueToCheck == null)	
				|| ((criteriaFromValue == null) || (fieldValueToCheck >= criteriaFromValue))
				&& ((criteriaToValue == null) || (fieldValueToCheck <= criteriaToValue))) {
				return true;				
			}
		} catch (NumberFormatException e) {
			log.error("Incorrect view field value. Can't be parsed to Double : ", e);
		}
		return false;
	}

	/**
	 * The process matches if at least one activity meets every activity criterion. A process with
	 * no activities never matches.
	 */
	private boolean isAnyProcessActivityHeaderMeetCriteria(String processId, String userName, Map<String, AdvanceSearchVariableTable> singleView, 
			String processDefId, boolean isViewPrivate) {
		
		List<Activity> activities = activityFinder.findByProcessId(processId, new String[]{});
		
		for (Activity activity : activities) {
			if (isOneActivityMeetCriteria(processId, userName, singleView, activity, processDefId, isViewPrivate)) {
				return true;
			}
		}		
		return false;
	}

	/**
	 * The assignment lookup, the deadline query and the access list are reached only for
	 * activities that pass the earlier checks. For a private view, the access result is returned
	 * directly as the final answer.
	 */
	private boolean isOneActivityMeetCriteria(String processId,
			String userName, Map<String, AdvanceSearchVariableTable> singleView, Activity activity,
			String processDefId, boolean isViewPrivate) {

		// 1. Name (activity)
		if (!isHeaderFieldMeetCriteria(singleView, "taskName", activity.getName())) {
			return false;
		}
		
		// 2. Status (activity state)
		if (!isOneActivityMeetStatusCriteria(singleView.get("taskStateSelect").getValue(), activity)) {
			return false;
		}

		// 3. Involved users
		List<String> assignedUsers = activityService.getAssignments(processId, activity.getActivityId());
		if (!isViewUserAssigned(singleView, userName, assignedUsers)) {
			return false;			
		}
		
		// 4. Start time
		if (!isHeaderFieldMeetCriteria(singleView, "taskStart", activity.getStartedTime())) {
			return false;
		}
		
		// 5. Finish time
		Date procFinishTime = activity.getState().compareTo(ActivityState.COMPLETED) == 0 ? activity.getLastStateTime() : null;
		if (!isHeaderFieldMeetCriteria(singleView, "taskFinish", procFinishTime)) {
			return false;
		}
		
		// 6. Is active
		if (!isTaskMeetActiveTaskCriteria(singleView, activity)) {
			return false;
		}
		
	 // 7. Deadline
		if (!isActivityMeetDeadlineCriteria(singleView, activity)) {
			return false;
		}
		
	 // 8. For a private view the user must have access to the process itself
		if (isViewPrivate) {
			List<String> accessibleProcessesForUser = Authorization.getAccessibleProcessesForUser(userName);
			return accessibleProcessesForUser.contains(processDefId);
		}
		return true;
	}


	/**
	 * Any entry starting with "open" accepts every open activity. The remaining entries are mapped
	 * to ActivityState names and matched as alternatives.
	 */
	private boolean isOneActivityMeetStatusCriteria(String viewState, Activity activity) {
		if (StringUtils.isBlank(viewState)) {
			return true;
		}
		String[] viewStates = viewState.split(";");
		
		if (Arrays.stream(viewStates).anyMatch(vs -> vs.startsWith("open")) && ActivityState.isOpen(activity.getState()) ) { // case: "open"
			return true;
		}
		Stream<String> convViewStatesWithoutOpen = Arrays.stream(viewStates)
				.filter(vs -> !vs.startsWith("open"))
				.map(vs -> ActivityState.getState(vs).toString());
		String convViewState = convViewStatesWithoutOpen.collect(Collectors.joining(";"));
		// When only "open" entries were given and the activity is not open, false is needed here,
		// because a blank criterion would otherwise pass in isValueMeetCriteria.
		if (StringUtils.isBlank(convViewState)) {
			return false;
		}
		if (isValueMeetCriteria(activity.getState().toString(), convViewState, false)) {
			return true;			
		}
		return false;
	}


	/**
	 * With onlyLoggedUserTask on, the taskUser criterion in the shared map is overwritten with the
	 * user name, wrapped in double quotes when ExactSearch is off. The change stays in effect for
	 * the remaining activities of this call. A blank taskUser passes. Otherwise at least one
	 * assigned user must match, so an activity with no assignments fails.
	 */
	private boolean isViewUserAssigned(
			Map<String, AdvanceSearchVariableTable> singleView,
			String userName, List<String> assignedUsers) {
		String onlyLoggedUserTask = singleView.get("onlyLoggedUserTask").getValue();
		if ((onlyLoggedUserTask != null) && onlyLoggedUserTask.equals(SWITCHED_ON)) {
			if (!SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH)) {
				singleView.get("taskUser").setValue("\"" + userName + "\"");
			} else {
				singleView.get("taskUser").setValue(userName);
			}
		}
		if (StringUtils.isBlank(singleView.get("taskUser").getValue())) {
			return true; // not defined view -> default true
		}		
		for (String user : assignedUsers) {
			if (isHeaderFieldMeetCriteria(singleView, "taskUser", user)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With onlyActiveTask on, only open activities pass.
	 */
	private boolean isTaskMeetActiveTaskCriteria(
			Map<String, AdvanceSearchVariableTable> singleView,
			Activity activity) {
		String onlyActiveTask = singleView.get("onlyActiveTask").getValue();
		if ((onlyActiveTask != null) && onlyActiveTask.equals(SWITCHED_ON)) {
			return ActivityState.isOpen(activity.getState());
		}
		return true;
	}

	/**
	 * Both bounds are days past the deadline and are inclusive. An activity without a deadline
	 * fails a lower bound but passes a bound that has only an upper limit.
	 */
	private boolean isActivityMeetDeadlineCriteria(
			Map<String, AdvanceSearchVariableTable> singleView,
			Activity activity) {
		Float criteriaFromValue = convertToFloat(singleView.get("taskDeadline").getValue());
		Float criteriaToValue = convertToFloat(singleView.get("taskDeadline").getValue2());
		
		if ((criteriaFromValue == null) && (criteriaToValue == null)) {
			return true;
		}
		Long activityDeadlineMilisec = getActivityLimit(activity.getObjectId());
		Float missingDeadlineDays = calculateMissingDeadlineDays(activityDeadlineMilisec);
		return ((criteriaFromValue == null) || (missingDeadlineDays != null && missingDeadlineDays.compareTo(criteriaFromValue) >= 0))
				&& ((criteriaToValue == null) || (missingDeadlineDays == null || missingDeadlineDays.compareTo(criteriaToValue) <= 0));
	}

	/**
	 * A blank or unparseable value returns null, which makes that bound count as absent. A parse
	 * failure is logged.
	 */
	private Float convertToFloat(String value) {
		Float result;
		try {
			result = StringUtils.isNotBlank(value) ? Float.parseFloat(value) : null;
		} catch (Exception ex) {
			result = null;
			log.error("Incorrect view field value. Can't be parsed to Float : ", ex);
		}
		return result;
	}

	/**
	 * Only the first deadlines row for the activity object id is used. The time limit is read as a
	 * BigInteger under either the lower- or upper-case key. If there is no row or no value, the
	 * result is null.
	 */
	private Long getActivityLimit(Long objectId) {
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery("select timelimit from deadlines");
		builder.addFilter(new SimpleSQLFilter("activity", objectId));
		builder.addScalar("timelimit", (Type) BigIntegerType::new);
		List<Map<String, Object>> result = finder.find(builder);
		if (result != null && result.size() > 0) {
			Map<String, Object> r = result.get(0);
			if (r != null) {
				Object limit = r.get("timelimit");
				if (limit == null) {
					limit = r.get("TIMELIMIT"); // upper-case column name
				}
				if (limit == null) {
					return null;
				} else {
					BigInteger limitValue = (BigInteger)limit;
					return limitValue.longValue();
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the days elapsed since the deadline, minus the free days FreeDaysHelper counts in
	 * that span. A positive result means overdue. For example, a deadline 3 days ago with 1 free
	 * day gives 3×86400000 − 86400000 = 172800000 ms, which is 2.0 days.
	 */
	private Float calculateMissingDeadlineDays(Long deadlineMilisec) {
		if ((deadlineMilisec != null) && (deadlineMilisec >= Long.MIN_VALUE) && (deadlineMilisec <= Long.MAX_VALUE)) {
			long currentTimeMilisec = new Date().getTime();
			int notWorkingDays = (int)FreeDaysHelper.getFreeDayCnt(deadlineMilisec, currentTimeMilisec);
			long missingWorkDeadlineMilisec = currentTimeMilisec - deadlineMilisec - getMilisec(notWorkingDays);
			return getDays(missingWorkDeadlineMilisec);
		}
		return null; 
	}
	
	/**
	 * The int is widened to long before multiplying, so large day counts do not overflow int.
	 */
	private long getMilisec(int days) {
		return days * DAYS_MILISEC;
	}
	
	/**
	 * Rounds to two decimals. For example, 100000000 ms is 1.1574 days, which becomes 115.74,
	 * rounds to 116, and gives 1.16.
	 */
	private float getDays(long miliseconds) {
		float convMiliseconds = Long.valueOf(miliseconds).floatValue();
		float daysMiliseconds = Long.valueOf(DAYS_MILISEC).floatValue();
		float days = convMiliseconds / daysMiliseconds;
		return Math.round(days * 100.0f) / 100.0f;
	}

}
