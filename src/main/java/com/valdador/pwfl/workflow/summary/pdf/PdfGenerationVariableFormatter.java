/*
 * Turns workflow variable values into display strings for summary PDFs. Both overloads dispatch on
 * the case-insensitive name of the variable's type, or its array element type. Booleans become
 * localized yes/no messages, and dates and date-times use fixed patterns. Floats and integers go
 * through formatNumber, which takes its separators from system parameters. Any exception during
 * formatting yields an empty string.
 */
package com.valdador.pwfl.workflow.summary.pdf;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.workflow.variable.Variable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PdfGenerationVariableFormatter {

	/**
	 * SimpleDateFormat is not thread-safe, so each use of these instances shared by the singleton
	 * service is synchronized on the instance.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Autowired
	private MessageHelperBean messageHelperBean;

	public String getStringValue(Variable variable, Map<String, Object> context, Locale locale) {
		try {
			if ((variable == null) || (variable.getValue() == null)) {
				return "";
			}

			// Each branch casts the value to the class its type name implies, so a mismatched
			// value throws ClassCastException and ends in the catch.
			if (StringUtils.equalsIgnoreCase("boolean", variable.getType().name())) {
				Boolean bool = (Boolean) variable.getValue();
				return bool.booleanValue() ? messageHelperBean.getMessage("generate_summary_pdf_yes", locale,
						new Object[0])
						: messageHelperBean.getMessage("generate_summary_pdf_no", locale, new Object[0]);
			}
			if (StringUtils.equalsIgnoreCase("datetime", variable.getType().name())) {
				LocalDateTime date = (LocalDateTime) variable.getValue();
				synchronized (dateTimeFormatter) {
					// The Joda value becomes a java.util.Date in the default time zone so the
					// shared formatter can print it.
					return dateTimeFormatter.format(date.toDate());
				}
			}
			if (StringUtils.equalsIgnoreCase("date", variable.getType().name())) {
				LocalDate date = (LocalDate) variable.getValue();
				synchronized (dateFormatter) {
					return dateFormatter.format(date.toDate());
				}
			}

			if (StringUtils.equalsIgnoreCase("float", variable.getType().name())) {
				// Two fixed decimals with grouping: with decimal separator ',' and thousand
				// separator '.', 1234.5 prints as 1.234,50.
				return formatNumber(variable.getValue(), "#,##0.00", locale);
			}
			if (StringUtils.equalsIgnoreCase("integer", variable.getType().name())) {
				return formatNumber(variable.getValue(), "#,##0", locale);
			}

			// Other types read the context map by variable id instead of the value; a missing key
			// throws NullPointerException and so returns an empty string.
			return context.get(variable.getId()).toString();

		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Formats the element at index of an array variable; non-array variables give an empty string.
	 */
	public String getStringValue(Variable variable, Integer index, String defaultValue, Locale locale) {
		try {
			if ((variable == null) || (variable.getValue() == null)
					|| (!(variable.getType() instanceof ArrayType))) {
				return "";
			}
			String variableType = ((ArrayType) variable.getType()).getElementType().name();

			if (StringUtils.equalsIgnoreCase("boolean", variableType)) {
				Boolean[] boolArray = (Boolean[]) variable.getValue();
				// An out-of-range or null index, or a null element, throws and returns an empty
				// string rather than defaultValue.
				Boolean bool = boolArray[index];
				return bool.booleanValue() ? messageHelperBean.getMessage("generate_summary_pdf_yes", locale,
						new Object[0])
						: messageHelperBean.getMessage("generate_summary_pdf_no", locale, new Object[0]);
			}
			if (StringUtils.equalsIgnoreCase("datetime", variableType)) {
				LocalDateTime[] dateArray = (LocalDateTime[]) variable.getValue();
				synchronized (dateTimeFormatter) {
					return dateTimeFormatter.format(dateArray[index].toDate());
				}
			}
			if (StringUtils.equalsIgnoreCase("date", variableType)) {
				LocalDate[] dateArray = (LocalDate[]) variable.getValue();
				synchronized (dateFormatter) {
					return dateFormatter.format(dateArray[index].toDate());
				}
			}

			if (StringUtils.equalsIgnoreCase("float", variableType)) {
				// Casting to Object[] accepts any boxed Number array; a primitive array fails the
				// cast and yields an empty string.
				Object[] floatArray = (Object[]) variable.getValue();
				return formatNumber(floatArray[index], "#,##0.00", locale);
			}
			if (StringUtils.equalsIgnoreCase("integer", variableType)) {
				Object[] intArray = (Object[]) variable.getValue();
				return formatNumber(intArray[index], "#,##0", locale);
			}

			// Reached only for element types with no branch above; index and the array are
			// ignored.
			return defaultValue;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A new DecimalFormat is built per call, so no locking is needed, and the locale supplies the
	 * remaining symbols.
	 */
	private String formatNumber(Object value, String numberFormat, Locale locale) {
		// Only the first character of each parameter is used; a parameter with no characters
		// throws, and callers return an empty string.
		char decimalSeparator = SystemProperties.getString(DefinedSystemParameter.DECIMAL_SEPARATOR).charAt(0);
		char thousandSeparator = SystemProperties.getString(DefinedSystemParameter.ACTIVITYFORM_THOUSANDSEPARATOR)
				.charAt(0);
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
		decimalFormatSymbols.setDecimalSeparator(decimalSeparator);
		decimalFormatSymbols.setGroupingSeparator(thousandSeparator);
		DecimalFormat decimalFormat = new DecimalFormat(numberFormat, decimalFormatSymbols);
		// format(Object) accepts only Number values and throws IllegalArgumentException otherwise.
		return decimalFormat.format(value);
	}
}
