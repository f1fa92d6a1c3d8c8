/*
 * Date variant of the basic comparator: it reuses the inherited operator list and display text,
 * but parses both sides as dates and compares them as Calendar values. compare finds the first
 * variable with the chosen name and a non-blank value. It expands any '<CURRENT' marker in the
 * compare value through DateMarker, then evaluates the single value or each ';'-separated table
 * cell. Dates are epoch milliseconds or 'yyyy-MM-dd HH:mm' text, cut to whole minutes.
 */
package com.valdador.pwfl.web.support.distinction;

import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.DateMarker;
import com.valdador.pwfl.distinction.domain.Field;
import com.valdador.pwfl.distinction.domain.FieldType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SystemDateDistinctionComparator")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DateComparator extends BasicComparator {

	private Logger log = Logger.getLogger(DateComparator.class);
	private String name = "Datowy";

	@Override
	public String getName() {
		return MessageHelper.getMessage(name);
	}

	@Override
	public CompareResult compare(List<AdvanceSearchResult.AdvanceVariable> variables, List<Field> fields) {
		// A variable with the chosen name but a blank value is skipped and the search goes on,
		// while a blank compare value means no variable is evaluated. A ParseException from the
		// compare value or from a non-table variable is logged, and the condition counts as not
		// met.
		try {
			String variableId = fields.get(0).getValue();
			String comp = fields.get(1).getValue();
			String value = fields.get(2).getValue();
			for (AdvanceSearchResult.AdvanceVariable variable : variables) {
				if (variable.getName().equals(variableId) && StringUtils.isNotBlank(variable.getValue())
						&& StringUtils.isNotBlank(value)) {
					return getCompared(variable, comp, value);
				}
			}
		} catch (ParseException e) {
			String condition = fields.get(0).getValue() + " " + fields.get(1).getName() + " "
					+ fields.get(2).getValue();
			log.error("Wystąpił błąd parsowania podczas wyróżniania wartości. Warunek '" + condition
					+ "' zostaje pominięty.");
			log.error(e.getMessage(), e);
		}
		return new CompareResult(false, List.of());
	}

	@Override
	public List<Field> getFieldsDefinition(String viewId) {
		List<Field> fields = new ArrayList<>();

		// Unlike the base class, the view list field is given no target field id.
		ViewListField viewListField = new ViewListField(viewId);
		fields.add(viewListField);

		ListField listField = new ListField("comparators", "");
		listField.setValues(this.getBasicComparators());
		fields.add(listField);

		Field field = new Field(FieldType.DATE_FIELD.getType(), "datefield", MessageHelper.getMessage("Data"));

		fields.add(field);

		return fields;
	}

	private CompareResult getCompared(AdvanceSearchResult.AdvanceVariable variable, String comp, String value) throws ParseException {
		if (value.contains("<CURRENT")) {
			DateMarker dateMarker = DateMarker.getDateMarkers(value);
			// If DateMarker returns null, the text is parsed unchanged.
			if (dateMarker != null) {
				value = value.replace(dateMarker.getOriginalValue(), dateMarker.getFormatedValue());
			}
		}
		return dateCompare(variable, comp, value);
	}

	private CompareResult dateCompare(AdvanceSearchResult.AdvanceVariable variable, String comp, String value) throws ParseException {
		Calendar compValue = getDate(value);
		boolean result = false;
		List<Integer> tableVariableIndexes = new ArrayList<>();
		if (!variable.isTableVariable()) {
			Calendar variableValue = getDate(variable.getValue());
			result = isDateConditionMet(comp, compValue, variableValue);
		} else {
			List<String> tableVariableValues = Arrays.stream(variable.getValue().split(";")).toList();
			for(int i = 0; i < tableVariableValues.size(); ++i) {
				// A table cell that fails to parse is skipped silently, so one bad cell does not
				// void the others.
				try {
					Calendar date = getDate(tableVariableValues.get(i));
					if(isDateConditionMet(comp, compValue, date)) {
						result = true;
						tableVariableIndexes.add(i);
					}
				} catch(ParseException e) {

				}
			}
		}

		return new CompareResult(result, tableVariableIndexes);
	}

	private boolean isDateConditionMet(String comparatorType, Calendar valueToCompare, Calendar variableValue) {
		boolean result = false;
		switch (comparatorType) {
		// Calendar.equals also compares calendar settings, but both sides come from getDate
		// through Calendar.getInstance, so this compares instants already cut to the minute.
		case "eq" -> result = variableValue.equals(valueToCompare);
		case "lt" -> result = variableValue.before(valueToCompare);
		case "gt" -> result = variableValue.after(valueToCompare);
		// 'le' and 'ge' combine the strict test with equality, so they also hold for the same
		// minute.
		case "le" -> result = (variableValue.before(valueToCompare) || variableValue.equals(valueToCompare));
		case "ge" -> result = (variableValue.after(valueToCompare) || variableValue.equals(valueToCompare));
		case "ne" -> result = !variableValue.equals(valueToCompare);
		default -> {
		} // Prawdopodobnie nigdy nie nastąpi
		}
		return result;
	}

	private Calendar getDate(String sDate) throws ParseException {
		Calendar cDate = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
		Date date;
		try {
			// A purely numeric string is read as epoch milliseconds. Formatting and re-parsing it
			// with the minute pattern drops seconds and milliseconds, so a time 45 seconds past a
			// minute equals that minute. Both steps use the default time zone.
			long lDate = Long.valueOf(sDate);
			date = new Date(lDate);
			String tempDate = sdf.format(date);
			date = sdf.parse(tempDate);
		} catch (NumberFormatException e) {
			// A 10-character string, such as one in 'yyyy-MM-dd' form, gets ' 00:00' appended so
			// that it fits the full pattern and means midnight.
			if (sDate.length() == 10) {
				sDate += " 00:00";
			}
			date = sdf.parse(sDate);
		}
		cDate.setTime(date);
		return cDate;
	}
}
