package com.valdador.pwfl.calendar.support;

import com.talrarex.util.FreeDaysHelper;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Holidays and days off (the system's custom holidays and the movable holidays of FreeDaysHelper;
 * weekends are not included), kept per day once asked for until the custom holidays setting
 * changes.
 */
@Component
public class HolidaysCache {

	private final Map<LocalDate, Boolean> holidays = new ConcurrentHashMap<>();

	private volatile String customHolidays;

	/**
	 * Days between from and to, both included, that are holidays. An empty set when to is before
	 * from.
	 */
	public Set<LocalDate> getHolidaysInPeriod(LocalDate from, LocalDate to) {
		String currentCustomHolidays = SystemProperties.getString(DefinedSystemParameter.CUSTOM_HOLIDAYS);
		if (!Objects.equals(currentCustomHolidays, customHolidays)) {
			holidays.clear();
			customHolidays = currentCustomHolidays;
		}
		Set<LocalDate> result = new HashSet<>();
		for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
			if (holidays.computeIfAbsent(day, this::isHoliday)) {
				result.add(day);
			}
		}
		return result;
	}

	private boolean isHoliday(LocalDate day) {
		// Noon of the day in the server's zone, so the day is read the same in FreeDaysHelper.
		long time = day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return FreeDaysHelper.isFreeDay(time, false, true);
	}
}
