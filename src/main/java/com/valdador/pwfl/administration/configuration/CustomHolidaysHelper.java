package com.valdador.pwfl.administration.configuration;

import java.util.Arrays;

/**
 * Reading of the custom holidays parameter (CUSTOM_HOLIDAYS, entries separated by ';'): the
 * {EASTER} entry turns on the Easter-based movable holidays.
 */
public class CustomHolidaysHelper {

	public static final String EASTER_TOKEN = "{EASTER}";

	private CustomHolidaysHelper() {
	}

	/**
	 * Whether the custom holidays parameter holds the {EASTER} entry.
	 */
	public static boolean areEasterBasedHolidaysSetStatic() {
		String holidays = SystemProperties.getString(DefinedSystemParameter.CUSTOM_HOLIDAYS);
		if (holidays == null) {
			return false;
		}
		return Arrays.stream(holidays.split(";")).map(String::trim).anyMatch(EASTER_TOKEN::equals);
	}
}
