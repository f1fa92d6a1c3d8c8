package com.valdador.pwfl.calendar.support;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.process.ProcessCalendarCriteria;
import com.valdador.pwfl.search.SearchFormModelBuilder;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessVariablesSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Shared steps of the process and view calendars: the search model that finds a process
 * calendar's events, dates read from search results and event titles and descriptions built from
 * templates with ${variableId} placeholders.
 */
@Component
@RequiredArgsConstructor
public class CalendarHelper {

	private static final Pattern VARIABLE_PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

	private static final DateTimeFormatter SEARCH_RESULT_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss]");

	private final SearchFormModelBuilder searchFormModelBuilder;

	/**
	 * Search over the calendar's process definition: the configured process fields and header
	 * fields become visible columns, the calendar's start and end variables too, and these are
	 * narrowed (by day) to events that start before toDateTime and end after fromDateTime. Names
	 * and types of the process variables come from the process definition; ids it does not know
	 * are dropped.
	 */
	public SearchFormModelDto createSearchFormModelForProcessCalendar(ProcessCalendar calendar,
																	  @Nullable OffsetDateTime fromDateTime,
																	  @Nullable OffsetDateTime toDateTime,
																	  List<ProcessField> processFields,
																	  List<ProcessHeaderField> processHeaderFields) {
		ProcessDetailsSearchModelDto processDetails = new ProcessDetailsSearchModelDto();
		ActivityDetailsSearchModelDto activityDetails = new ActivityDetailsSearchModelDto();
		for (ProcessHeaderFieldType headerType : ProcessHeaderFieldType.values()) {
			headerValueModel(processDetails, activityDetails, headerType).setType(headerType.getType().name());
		}
		for (ProcessHeaderField headerField : processHeaderFields) {
			showColumn(headerValueModel(processDetails, activityDetails, headerField.getType()), headerField.getPosition());
		}

		Map<String, VariableSearchModelDto> variables = new LinkedHashMap<>();
		for (ProcessField processField : processFields) {
			showColumn(variableModel(variables, processField.getVariableId()).getValue(), processField.getPosition());
		}

		String startVariableId = calendar.getVariableIdStartDateTime();
		String endVariableId = StringUtils.isNotBlank(calendar.getVariableIdEndDateTime())
				? calendar.getVariableIdEndDateTime()
				: startVariableId;
		ValueSearchModelDto startValue = dateValueModel(processDetails, activityDetails, variables, startVariableId);
		ValueSearchModelDto endValue = dateValueModel(processDetails, activityDetails, variables, endVariableId);
		showColumn(startValue, null);
		showColumn(endValue, null);

		// Without an end variable the event lasts durationMinutes from its start, so the start may
		// lie that long before the period.
		OffsetDateTime endsAfter = fromDateTime;
		if (fromDateTime != null && StringUtils.isBlank(calendar.getVariableIdEndDateTime()) && calendar.getDurationMinutes() != null) {
			endsAfter = fromDateTime.minusMinutes(calendar.getDurationMinutes());
		}
		if (toDateTime != null) {
			startValue.setRangeActive(true);
			startValue.setTo(toDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE));
		}
		if (endsAfter != null) {
			endValue.setRangeActive(true);
			endValue.setFrom(endsAfter.format(DateTimeFormatter.ISO_LOCAL_DATE));
		}

		ProcessVariablesSearchModelDto processVariables = new ProcessVariablesSearchModelDto();
		processVariables.setProcessDefinitionId(calendar.getProcessDefId());
		processVariables.setVariables(new ArrayList<>(variables.values()));

		SearchFormModelDto searchFormModel = SearchFormModelDto.builder()
				.processDetailsSearchModel(processDetails)
				.activityDetailsSearchModel(activityDetails)
				.extrasSearchModel(new ExtrasSearchModelDto())
				.processVariablesSearchModel(processVariables)
				.build();
		searchFormModelBuilder.buildSearchFormModelWithTypeInfo(searchFormModel);
		// The type lookup leaves an unmodifiable list; callers replace it, and may add to it.
		processVariables.setVariables(new ArrayList<>(processVariables.getVariables()));
		return searchFormModel;
	}

	/**
	 * A criterion as a process variable filter: EQ an exact value, GE a range from the value, LE a
	 * range up to it. The search model has no "not equal", so NE is refused.
	 */
	public VariableSearchModelDto createProcessVariableSearchModelFromCriteria(ProcessCalendarCriteria criteria) {
		ValueSearchModelDto value = new ValueSearchModelDto();
		switch (criteria.getOperator()) {
			case EQ -> value.setValue(criteria.getValue());
			case GE -> {
				value.setRangeActive(true);
				value.setFrom(criteria.getValue());
			}
			case LE -> {
				value.setRangeActive(true);
				value.setTo(criteria.getValue());
			}
			default -> throw new IllegalArgumentException("Unsupported process calendar criteria operator: " + criteria.getOperator());
		}
		VariableSearchModelDto variable = new VariableSearchModelDto();
		variable.setId(criteria.getVariableId());
		variable.setValue(value);
		return variable;
	}

	/**
	 * A date of a search result or search filter ("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
	 * "yyyy-MM-dd" or ISO, with or without offset), read in the given time zone unless it carries
	 * an offset, as UTC. Null for a blank value or one that is no date.
	 */
	public LocalDateTime getLocalDateTimeFromString(@Nullable String value, TimeZone timeZone) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		String text = value.trim();
		try {
			return OffsetDateTime.parse(text).atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
		} catch (DateTimeParseException e) {
			// no offset in the value: read below in the given time zone
		}
		LocalDateTime localDateTime;
		try {
			if (text.length() == 10) {
				localDateTime = LocalDate.parse(text).atStartOfDay();
			} else if (text.indexOf('T') > 0) {
				localDateTime = LocalDateTime.parse(text);
			} else {
				localDateTime = LocalDateTime.parse(text, SEARCH_RESULT_DATE_TIME);
			}
		} catch (DateTimeParseException e) {
			return null;
		}
		return localDateTime.atZone(timeZone.toZoneId()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
	}

	/**
	 * The template with each ${variableId} replaced by that variable's value in the search result
	 * (its display value where it has one); unknown ids stay as written. A blank template gives
	 * the calendar's name.
	 */
	public String buildEventNameFromTemplate(@Nullable String template, AdvanceSearchResult searchResult, String calendarName) {
		if (StringUtils.isBlank(template)) {
			return calendarName;
		}
		return fillTemplate(template, searchResult);
	}

	/**
	 * Same placeholders as the name; a blank template gives no description.
	 */
	public String buildEventDescriptionFromTemplate(@Nullable String template, AdvanceSearchResult searchResult) {
		if (StringUtils.isBlank(template)) {
			return null;
		}
		return fillTemplate(template, searchResult);
	}

	private String fillTemplate(String template, AdvanceSearchResult searchResult) {
		Matcher matcher = VARIABLE_PLACEHOLDER_PATTERN.matcher(template);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String variableId = matcher.group(1);
			String replacement = searchResult.getAlVariables().stream()
					.filter(variable -> variableId.equals(variable.getName()))
					.findFirst()
					.map(variable -> StringUtils.defaultString(StringUtils.isNotBlank(variable.getDisplayValue()) ? variable.getDisplayValue() : variable.getValue()))
					.orElse(matcher.group(0));
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private ValueSearchModelDto dateValueModel(ProcessDetailsSearchModelDto processDetails,
											   ActivityDetailsSearchModelDto activityDetails,
											   Map<String, VariableSearchModelDto> variables,
											   String variableId) {
		Optional<ProcessHeaderFieldType> headerType = Arrays.stream(ProcessHeaderFieldType.values())
				.filter(header -> header.getValue().equalsIgnoreCase(variableId))
				.findFirst();
		return headerType.isPresent()
				? headerValueModel(processDetails, activityDetails, headerType.get())
				: variableModel(variables, variableId).getValue();
	}

	private VariableSearchModelDto variableModel(Map<String, VariableSearchModelDto> variables, String variableId) {
		return variables.computeIfAbsent(variableId, id -> {
			VariableSearchModelDto variable = new VariableSearchModelDto();
			variable.setId(id);
			variable.setValue(new ValueSearchModelDto());
			return variable;
		});
	}

	private ValueSearchModelDto headerValueModel(ProcessDetailsSearchModelDto processDetails,
												 ActivityDetailsSearchModelDto activityDetails,
												 ProcessHeaderFieldType headerType) {
		return switch (headerType) {
			case PROCESS_DEFINITION_ID -> processDetails.getProcessDefinitionId();
			case PROCESS_NAME -> processDetails.getName();
			case PROCESS_DESCRIPTION -> processDetails.getDescription();
			case PROCESS_INITIATOR -> processDetails.getInitiator();
			case PROCESS_STATE -> processDetails.getState();
			case PROCESS_START_DATE -> processDetails.getCreatedDate();
			case PROCESS_FINISH_DATE -> processDetails.getFinishedDate();
			case PROCESS_DEADLINE -> processDetails.getDeadlineTimeDays();
			case ACTIVITY_NAME -> activityDetails.getName();
			case ACTIVITY_STATE -> activityDetails.getState();
			case ACTIVITY_USER -> activityDetails.getPerformer();
			case ACTIVITY_START_DATE -> activityDetails.getCreatedDate();
			case ACTIVITY_FINISH_DATE -> activityDetails.getFinishedDate();
			case ACTIVITY_DEADLINE -> activityDetails.getDeadlineTimeDays();
			case ACTIVITY_DEADLINE_NAME -> activityDetails.getDeadlineName();
		};
	}

	private void showColumn(ValueSearchModelDto value, @Nullable Integer position) {
		value.getExtraValueSearchModel().setShowColumn(true);
		if (position != null || value.getExtraValueSearchModel().getPosition() == null) {
			value.getExtraValueSearchModel().setPosition(Optional.ofNullable(position).orElse(999));
		}
	}
}
