package com.talrarex.util.json.extjs;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Conversions of the values that the ExtJS forms send.
 */
public class CustomUtils {

	/** Date format of DATE variables in the system. */
	private static final String SYSTEM_DATE_FORMAT = "yyyy-MM-dd";

	/** Formats in which an ExtJS date field sends its value, longest first. */
	private static final String[] EXTJS_DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	/**
	 * Converts a date sent by an ExtJS date field (e.g. "2024-05-21T00:00:00") to the system form of a
	 * DATE variable ("2024-05-21"). An empty value stays as it is; a value in no known form is returned
	 * unchanged.
	 */
	public String convertDateToSystem(String value) {
		if (StringUtils.isBlank(value)) {
			return value;
		}
		String trimmed = value.trim();
		for (String format : EXTJS_DATE_FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format);
			parser.setLenient(false);
			try {
				return new SimpleDateFormat(SYSTEM_DATE_FORMAT).format(parser.parse(trimmed));
			} catch (ParseException e) {
				// next format
			}
		}
		return value;
	}
}
