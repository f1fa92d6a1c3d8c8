package com.valdador.pwfl.archive;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Type of a document class index (a column of the class's index table).
 */
public enum IndexType {
	STRING,
	INTEGER,
	LONG,
	DOUBLE,
	DATE,
	DATETIME,
	BOOLEAN,
	LIST;

	/**
	 * The text of an index value as a comparable value of this type: a number (Long, Double), a
	 * Boolean, a date (yyyy-MM-dd) or a date with time (yyyy-MM-dd HH:mm; seconds are dropped), else
	 * the text itself.
	 */
	public Object parse(String value) {
		if (value == null) {
			return null;
		}
		String text = value.trim();
		switch (this) {
			case INTEGER:
			case LONG:
				return Long.valueOf(text);
			case DOUBLE:
				return Double.valueOf(text.replace(',', '.'));
			case BOOLEAN:
				return Boolean.valueOf(text);
			case DATE:
				return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
			case DATETIME:
				return LocalDateTime.parse((text.length() > 16 ? text.substring(0, 16) : text).replace(' ', 'T'));
			default:
				return text;
		}
	}

	/**
	 * The type stored under the given name (its string form, any case); null for null or an
	 * unknown name.
	 */
	public static IndexType getType(String type) {
		if (type == null) {
			return null;
		}
		for (IndexType value : values()) {
			if (value.name().equalsIgnoreCase(type.trim())) {
				return value;
			}
		}
		return null;
	}
}
