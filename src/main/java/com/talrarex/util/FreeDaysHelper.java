/*
 * Decides whether a moment falls on a weekend or a holiday, and counts working or free days over a
 * time range. Holidays come from a semicolon-separated system parameter of month-day or
 * year-month-day entries. When CustomHolidaysHelper reports Easter-based holidays as enabled,
 * three Easter-dependent dates computed per year are added. The two counters step a Calendar one
 * day at a time from the start instant and test each sampled instant for both weekends and
 * holidays. The configuration is read again for every day checked.
 */
package com.talrarex.util;

import com.valdador.pwfl.administration.configuration.CustomHolidaysHelper;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FreeDaysHelper {

	/**
	 * Counts whole days from startTime, so a partial final day still counts when it
	 * starts before endTime; weekends and holidays are excluded.
	 */
	public static long getWorkingDays(final long startTime, final long endTime) {
		long workingDays = 0;
		// Steps one calendar day at a time, so daylight-saving shifts do not move the sampled date.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTime);
		// For example, from Monday 09:00 to Wednesday 08:00 the instants Monday 09:00 and Tuesday
		// 09:00 are sampled. Wednesday 09:00 is past the end, so a weekday-only span gives 2.
		for (long i = startTime; i < endTime; cal.add(Calendar.DAY_OF_MONTH, 1), i = cal.getTimeInMillis()) {
			if (!ifFreeDay(i)) {
				workingDays++;
			}
		}
		return workingDays;
	}

	/**
	 * Counts free days sampled from startTime up to endTime. If endTime itself is free, it keeps
	 * counting each following free day until a working one is reached; ending on Saturday 10:00
	 * adds Saturday and Sunday and stops at Monday.
	 */
	public static long getFreeDayCnt(long startTime, long endTime) {
		log.info("**** getFreeDayCnt(" + String.valueOf(startTime) + ", " + String.valueOf(endTime) + ") ****");
		long		lCnt = 0;
		long		lNewLimitTime = endTime;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTime);
		for (long i = startTime; i < endTime; cal.add(Calendar.DAY_OF_MONTH, 1), i = cal.getTimeInMillis()) {
			if (ifFreeDay(i)) {
				lCnt++;
			}
		}
		// The first loop left cal past endTime, so it is reset before walking forward from the end
		// instant.
		cal.setTimeInMillis(lNewLimitTime);
		while (ifFreeDay(lNewLimitTime)) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			lNewLimitTime = cal.getTimeInMillis();
			lCnt++;
		}
		log.info("*** getFreeDayCnt: " + String.valueOf(lCnt) + " ***");
		return lCnt;
	}

	private static boolean ifFreeDay(final long time) {
		return isFreeDay(time, true, true);
	}

	private static boolean isWeekend(final Calendar tempDate) {
		return ((tempDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) || (tempDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY));
	}

	private static boolean isFreeDay(Calendar date) {
		List<String> customHolidays = Arrays.asList(SystemProperties.getString(DefinedSystemParameter.CUSTOM_HOLIDAYS).split(";"));

		// Calendar months are zero-based, so one is added to match the month numbers in the
		// configured entries.
		int month = date.get(Calendar.MONTH) + 1;
		int day = date.get(Calendar.DAY_OF_MONTH);
		int year = date.get(Calendar.YEAR);

		boolean shouldCheckEasterRelatedHolidays = CustomHolidaysHelper.areEasterBasedHolidaysSetStatic();

		if (shouldCheckEasterRelatedHolidays) {
			// The {EASTER} token has no date parts. It is dropped when Easter-based holidays are
			// on, since isMovableHoliday checks those dates.
			customHolidays = customHolidays.stream().filter(holiday -> !holiday.equals("{EASTER}"))
					.toList();
		}

		boolean isCustomHoliday = customHolidays.stream().anyMatch(holiday -> isCustomHoliday(holiday, day, month, year));

		return isCustomHoliday || isMovableHoliday(day, month, year);
	}

	/**
	 * The two flags choose which checks apply, and both false means never free. Any exception in
	 * the checks, such as a non-numeric configured entry, is logged and the day counts as not
	 * free.
	 */
	public static boolean isFreeDay(final long time, final boolean dontSendOnWeekends, final boolean dontSendOnHolidaysAndDaysOff) {
		try {
			final Calendar tempDate = Calendar.getInstance();
			tempDate.setTimeInMillis(time);
			
			if (dontSendOnWeekends && dontSendOnHolidaysAndDaysOff) {
				return (isWeekend(tempDate) || isFreeDay(tempDate));
			} else if (dontSendOnWeekends) {  
				return isWeekend(tempDate);
			} else if (dontSendOnHolidaysAndDaysOff) {  
				return isFreeDay(tempDate);
			} else {
				return false;
			}
			
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return false;
	}

	/**
	 * An entry with two dash-separated parts is month-day and matches every year. Three parts are
	 * year-month-day and match one day only, and any other shape never matches.
	 */
	private static boolean isCustomHoliday(String customHoliday, int day, int month, int year) {
		String[] customHolidayParts = customHoliday.split("-");
		if (customHolidayParts.length == 2) {
			int monthPart = Integer.parseInt(customHolidayParts[0]);
			int dayPart = Integer.parseInt(customHolidayParts[1]);

			return month == monthPart && day == dayPart;
		} else if (customHolidayParts.length == 3) {
			int yearPart = Integer.parseInt(customHolidayParts[0]);
			int monthPart = Integer.parseInt(customHolidayParts[1]);
			int dayPart = Integer.parseInt(customHolidayParts[2]);

			return year == yearPart && month == monthPart && day == dayPart;
		} else {
			return false;
		}
	}

	/**
	 * Of the dates getHoliday computes, only the three keys looked up here make a day free. A null
	 * or empty map means none.
	 */
	private static boolean isMovableHoliday(Integer day, Integer month, Integer year) {
		HashMap<String, Calendar> holidays = getHoliday(year);
		if (holidays == null) {
			return false;
		}

		if (holidays.get("Lany Poniedzia\u0142ek") != null
				&& (month == (holidays.get("Lany Poniedzia\u0142ek").get(Calendar.MONTH) + 1))
				&& (day == holidays.get("Lany Poniedzia\u0142ek").get(Calendar.DAY_OF_MONTH))) {
			return true;
		} else if (holidays.get("Zes\u0142anie Ducha \u015awi\u0119tego") != null
				&& (month == (holidays.get("Zes\u0142anie Ducha \u015awi\u0119tego").get(Calendar.MONTH) + 1))
				&& (day == holidays.get("Zes\u0142anie Ducha \u015awi\u0119tego").get(Calendar.DAY_OF_MONTH))) {
			return true;
		} else if (holidays.get("Bo\u017ce Cia\u0142o") != null
				&& (month == (holidays.get("Bo\u017ce Cia\u0142o").get(Calendar.MONTH) + 1))
				&& (day == holidays.get("Bo\u017ce Cia\u0142o").get(Calendar.DAY_OF_MONTH))) {
			return true;
		}

		return false;
	}

	private static HashMap<String, Calendar> getHoliday(int year) {
		log.trace("************************* getHoliday(year=" + String.valueOf(year) + ") ********************");

		// When Easter-based holidays are switched off the map is empty, so isMovableHoliday finds
		// nothing.
		if (!CustomHolidaysHelper.areEasterBasedHolidaysSetStatic()) {
			return new HashMap<String, Calendar>();
		}
		
		try {
			HashMap<String, Calendar> swieta = new HashMap<String, Calendar>();
			double pr; //przesunięcie
			double kt; //kotwica  
			double czy = 0; //czy przestępny

			double a, b, c, d, e, f, g, h, j, k, s, u, xx, yy, nrd;

			// czy becomes 1 in a Gregorian leap year: divisible by 4, except centuries not
			// divisible by 400.
			if ((Math.floor(year) % 4) == 0) {
				czy = 1;
			}
			if ((Math.floor(year) % 100) == 0) {
				czy = 0;
			}
			if ((Math.floor(year) % 400) == 0) {
				czy = 1;
			}

			// From here to yy the steps follow the well-known Gregorian Easter computation. They
			// end with xx as Easter Sunday's month (3 or 4) and yy + 1 as its day.
			a = year - (19 * Math.floor(year / 19));
			b = Math.floor(year / 100);

			c = year - (b * 100);
			d = Math.floor(b / 4);
			e = b - (d * 4);
			f = Math.floor((b + 8) / 25);
			g = Math.floor((b - f + 1) / 3);
			h = ((19 * a) + b - d - g + 15) - (30 * Math.floor(((19 * a) + b - d - g + 15) / 30));
			j = Math.floor(c / 4);
			k = c - (j * 4);
			s = 32 + (2 * e) + (2 * j) - h - k - (7 * Math.floor((32 + (2 * e) + (2 * j) - h - k) / 7));
			u = Math.floor((a + (11 * h) + (22 * s)) / 451);
			xx = Math.floor((h + s - (7 * u) + 114) / 31);
			yy = h + s - (7 * u) + 114 - (31 * xx);

			// nrd is Easter Sunday's day of the year. 31 * xx - 34 is 59 for March and 90 for
			// April, the days before that month in a common year, and the day and leap correction
			// are added to it.
			nrd = -34 + (31 * xx) + yy + 1 + czy;

			pr = czy;
			// Each kt is a day of the year offset from Easter, and pr carries the leap flag so
			// getHolidayDate places it in the right month.
			kt = nrd - 52;

			swieta.put("T\u0142usty czwartek", getHolidayDate((int) pr, (int) kt, year));

			kt = nrd - 50;

			swieta.put("Ostatnia sobota karnawa\u0142u", getHolidayDate((int) pr, (int) kt, year));

			kt = nrd - 47;

			swieta.put("Ostatki", getHolidayDate((int) pr, (int) kt, year));

			kt = nrd - 46;

			swieta.put("Popielec", getHolidayDate((int) pr, (int) kt, year));

			kt = nrd - 7;

			swieta.put("Niedziela Palmowa", getHolidayDate((int) pr, (int) kt, year));

			kt = nrd - 3;

			swieta.put("Wielki Czwartek", getHolidayDate((int) pr, (int) kt, year));

			kt = nrd - 2;

			swieta.put("Wielki Pi\u0105tek", getHolidayDate((int) pr, (int) kt, year));

			kt = nrd - 1;

			swieta.put("Wielka Sobota", getHolidayDate((int) pr, (int) kt, year));

			kt = nrd;

			swieta.put("Wielkanoc", getHolidayDate((int) pr, (int) kt, year));

			kt = nrd + 1;

			swieta.put("Lany Poniedzia\u0142ek", getHolidayDate((int) pr, (int) kt, year));

			kt = nrd + 39;

			swieta.put("Wniebowst\u0105pienie", getHolidayDate((int) pr, (int) kt, year));

			kt = nrd + 49;

			swieta.put("Zes\u0142anie Ducha \u015awi\u0119tego", getHolidayDate((int) pr, (int) kt, year));

			kt = nrd + 60;

			swieta.put("Bo\u017ce Cia\u0142o", getHolidayDate((int) pr, (int) kt, year));

			// The map is returned only if every date was computed; after an exception null is
			// returned instead.
			return swieta;
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Converts a 1-based day of the year to a date from January through June, shifting by the leap
	 * day after February. For example, kt 100 with pr 0 passes the 31, 59 and 90 thresholds and
	 * gives April 10; with pr 1 it gives April 9.
	 */
	private static Calendar getHolidayDate(int pr, int kt, int year) {
		log.trace("************************* getHolidayDate(pr=" + String.valueOf(pr) + ", kt=" + String.valueOf(kt) +
				", year=" + String.valueOf(year) + ") ********************");

		try {
			int month = 0;
			int date = kt;

			if (kt > 31) {
				date = (kt - 31);
				month = 1;
			}
			if (kt > (59 + pr)) {
				date = (kt - 59 - pr);
				month = 2;
			}
			if (kt > (90 + pr)) {
				date = (kt - 90 - pr);
				month = 3;
			}
			if (kt > (120 + pr)) {
				date = (kt - 120 - pr);
				month = 4;
			}
			if (kt > (151 + pr)) {
				date = (kt - 151 - pr);
				month = 5;
			}
	
			// month is zero-based here, as GregorianCalendar expects.
			Calendar cal = new GregorianCalendar(year, month, date);
	
			return cal;
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}
}
