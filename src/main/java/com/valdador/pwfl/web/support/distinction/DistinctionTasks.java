/*
 * A scheduled system task that rewrites stored value distinctions into a JSON list of conditions.
 * convertOldDistinctionValues loads every distinction and tries to read its first value as a list
 * of Condition, and each row that fails goes to convertValues. That method builds either one
 * equality condition or a pair of lower and upper bound conditions, each with date or basic type.
 * It writes the list as JSON into the first value, clears the second value and saves the row. A
 * row lacking either value is deleted instead. One static ObjectMapper serves for both reading and
 * writing.
 */
package com.valdador.pwfl.web.support.distinction;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.talrarex.database.VariableDistinguishDB;
import com.talrarex.util.DateMarker;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.distinction.VariableDistinguishTable;
import com.valdador.pwfl.distinction.domain.Condition;
import com.valdador.pwfl.distinction.domain.Field;
import com.valdador.pwfl.distinction.domain.FieldType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableQueryService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.jfree.util.Log;
import org.springframework.util.StringUtils;

@Deprecated(since = "4.2", forRemoval = true)
public class DistinctionTasks {

	/**
	 * These strings become each condition's type and pick which comparator evaluates it.
	 */
	private static final String BASIC = "SystemBasicDistinctionComparator";
	private static final String DATE = "SystemDateDistinctionComparator";
	
	private static ObjectMapper mapper = new ObjectMapper();
	private static ObjectWriter ow = mapper.writer();
	
	@AdvancedTask(
	        name = "Konwertowanie_wyroznien_wartosci",
	        description = "Konwertowanie_wyroznien_wartosci",
	        category = "System",
	        cancelable = false,
	        translator = AdvancedTask.Translator.I18N
	    )
	public static void convertOldDistinctionValues() {
		List<VariableDistinguishTable> distinctions = VariableDistinguishDB.getAllVariablesDistinguish(null);
		for(VariableDistinguishTable distinction: distinctions) {
			String value = distinction.getVariableValue();
			try {
				// The parsed result is thrown away, since only success matters. Rows already in
				// the list format are left alone, so a second run changes nothing. Any exception
				// here, not only a parse failure, sends the row to conversion.
				mapper.readValue(value, TypeFactory.defaultInstance().constructCollectionType(List.class, Condition.class));
			} catch (Exception e) {
				convertValues(distinction);
			}
		}
	}
	
	private static void convertValues(VariableDistinguishTable distinction) {
		try {
			String value1 = distinction.getVariableValue();
			String value2 = distinction.getVariableValue2();
			List<Condition> conditions = new ArrayList<>();
			// hasText needs a non-null value with at least one non-whitespace character, so a row
			// missing either value is deleted rather than converted.
			if(StringUtils.hasText(value1) && StringUtils.hasText(value2)) {
				if(value1.equals(value2)) {
					// Equal values turn into one exact-match condition. For example, "5" and "5"
					// give one basic condition with "=" and "eq".
					if(isDate(value1)) {
						conditions.add(getDateCondition(distinction, value1, "=", "eq"));
					} else {
						conditions.add(getBasicCondition(distinction, value1, "=", "eq"));
					}
				} else if(isDate(value1) && isDate(value2)) {
					conditions.add(getDateCondition(distinction, value1, ">=", "ge"));
					conditions.add(getDateCondition(distinction, value2, "<=", "le"));
				} else {
					conditions.add(getBasicCondition(distinction, value1, ">=", "ge"));
					conditions.add(getBasicCondition(distinction, value2, "<=", "le"));
				}
				// The second value is cleared because both bounds now live in the JSON stored in
				// the first value.
				distinction.setVariableValue2(null);
				String jsonConditions = ow.writeValueAsString(conditions);
				distinction.setVariableValue(jsonConditions);
				VariableDistinguishDB.changeVariableDistinguish(distinction);
			} else {
				VariableDistinguishDB.deleteVariableDistinguish(distinction);
			}
		} catch (JsonProcessingException e) {
			Log.error(e.getMessage(), e);
		}	
	}
	
	/**
	 * Builds three fields in fixed order. The first is the variable, labelled with its name and
	 * valued with its id. The second is the comparator, labelled with the symbol such as ">=" and
	 * valued with the code such as "ge". The third is the date value, labelled with the "Data"
	 * message.
	 */
	private static Condition getDateCondition(VariableDistinguishTable distinction, String value, String compName, String compValue) {
		Condition condition = new Condition();
		condition.setType(DATE);
		List<Field> fields = new ArrayList<>();
		Field field = new Field(FieldType.VIEW_LIST.getType(), "viewList", getVariableName(distinction));
		field.setValue(distinction.getVariableId());
		fields.add(field);
		field = new Field(FieldType.CUSTOM_LIST.getType(), "comparators", compName);
		field.setValue(compValue);
		fields.add(field);
		field = new Field(FieldType.DATE_FIELD.getType(), "datefield", MessageHelper.getMessage("Data"));
		field.setValue(value);
		fields.add(field);
		condition.setFields(fields);
		return condition;
	}

	/**
	 * Same layout as the date condition, except that it has the basic type and a text field
	 * labelled with the "Wartosc" message.
	 */
	private static Condition getBasicCondition(VariableDistinguishTable distinction, String value, String compName,	String compValue) {
		Condition condition = new Condition();
		condition.setType(BASIC);
		List<Field> fields = new ArrayList<>();
		Field field = new Field(FieldType.VIEW_LIST.getType(), "viewList", getVariableName(distinction));
		field.setValue(distinction.getVariableId());
		fields.add(field);
		field = new Field(FieldType.CUSTOM_LIST.getType(), "comparators", compName);
		field.setValue(compValue);
		fields.add(field);
		field = new Field(FieldType.TEXT_FIELD.getType(), "textfield", MessageHelper.getMessage("Wartosc"));
		field.setValue(value);
		fields.add(field);
		condition.setFields(fields);
		return condition;
	}
	
	/**
	 * The variable's name as DistinctionUtil.getDistinctions takes it: the advanced-search variable of
	 * the distinction's view.
	 */
	private static String getVariableName(VariableDistinguishTable distinction) {
		// The view id is stored as text and parsed to long here, so a non-numeric id throws
		// NumberFormatException.
		return SpringContext.getBean(AdvanceSearchVariableQueryService.class).findAdvanceSearchVariableForView(
				Long.parseLong(distinction.getViewId()), distinction.getVariableId()).getTranslatedName();
	}

	private static boolean isDate(String value) {
		try {
			// The value counts as a date if any of these patterns parses it.
			String[] datePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy-MM"};
			DateUtils.parseDate(value, datePatterns);
		} catch (ParseException e) {
			// When no pattern matches, a value that DateMarker recognizes still counts as a date,
			// and only a null result gives false.
			DateMarker dateMarker = DateMarker.getDateMarkers(value);
			if(dateMarker == null) {
				return false;
			}
		}
		return true;
	}
}
