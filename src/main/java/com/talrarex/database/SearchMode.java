/*
 * Search mode of a variable, parsed from text.
 */
package com.talrarex.database;

import org.apache.commons.lang3.StringUtils;

public enum SearchMode {
	SINGLE, RANGE;

	/**
	 * Blank or null gives SINGLE; other text must match a constant name exactly, or valueOf throws
	 * IllegalArgumentException.
	 */
	public static SearchMode getEnum(String value) {
		return StringUtils.isNotBlank(value) ? valueOf(value) : SINGLE;
	}
}
