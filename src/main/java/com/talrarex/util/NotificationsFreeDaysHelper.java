/*
 * Decides whether an instant falls on a free day, meaning a Saturday or Sunday, a date in the
 * custom holidays system parameter, or one of three Easter-based dates. It also counts working or
 * free days over a span. The counting methods step a Calendar in the default time zone one day at
 * a time and call ifFreeDay, which turns on both the weekend check and the holiday check of
 * isFreeDay. The Easter-based dates come from getHoliday, which computes Easter as a day of the
 * year and uses getHolidayDate to turn each offset into a date. No state is kept between calls,
 * and the holiday parameter is read again for each checked day.
 */
package com.talrarex.util;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationsFreeDaysHelper {

	private static final Logger log = LoggerFactory.getLogger(NotificationsFreeDaysHelper.class);

	/**
	 * Counts the days, stepping one day at a time from startTime (inclusive) to endTime (exclusive),
	 * that are not free days.
	 * 
	 * @return count of working days
	 */
	public static long getWorkingDays(long startTime, long endTime) {
		long workingDays = 0;
		// Steps one calendar day at a time and checks the calendar date of each instant in the
		// default time zone. A partial last day still counts, e.g. a 36-hour span checks two days.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTime);
		// Adding a calendar day, rather than a fixed number of milliseconds, keeps the local time
		// of day steady across daylight-saving shifts.
		for (long l = startTime; l < endTime; cal.add(Calendar.DAY_OF_MONTH, 1), l = cal.getTimeInMillis()) {

			if (!ifFreeDay(l)) {
				workingDays++;
			}
		}

		return workingDays;

	}

	/**
	 * Counts the free days from startTime (inclusive) to endTime (exclusive), plus the consecutive
	 * free days starting at endTime.
	 * 
	 * @return count of free days
	 */
	public static long getFreeDayCnt(long startTime, long endTime) {

		log.debug("**** getFreeDayCnt(" + startTime + ", " + endTime + ") ****");

		long lCnt = 0;

		long lNewLimitTime = endTime;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTime);
		// This is the same day-by-day walk as getWorkingDays but counts free days instead. Over
		// the same span, the two counts add up to the number of days checked.
		for (long l = startTime; l < endTime; cal.add(Calendar.DAY_OF_MONTH, 1), l = cal.getTimeInMillis()) {
			if (ifFreeDay(l)) {
				lCnt++;
			}
		}

		// The extension starts at endTime itself. If endTime is a Saturday and the Monday after is
		// a working day, the loop adds two. If endTime is a working day, it adds nothing.
		cal.setTimeInMillis(lNewLimitTime);
		while (ifFreeDay(lNewLimitTime)) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			lNewLimitTime = cal.getTimeInMillis();
			lCnt++;
		}

		log.debug("*** getFreeDayCnt: " + lCnt + " ***");

		return lCnt;

	}

	protected static boolean ifFreeDay(long time) {
		return isFreeDay(time, true, true);
	}

	private static boolean isWeekend(Calendar tempDate) {
		// Calendar numbers SUNDAY as 1 and SATURDAY as 7.
		return tempDate.get(Calendar.DAY_OF_WEEK) == 7 || tempDate.get(Calendar.DAY_OF_WEEK) == 1;
	}

	protected static boolean isFreeDay(Calendar date) {
		// Entries are separated by semicolons. An entry such as 12-24 matches every year, while
		// 2024-12-24 matches only that year.
		List<String> customHolidays = Arrays.asList(SystemProperties.getString(DefinedSystemParameter.CUSTOM_HOLIDAYS).split(";"));

		// Calendar months are zero-based, so 1 is added to compare them with the one-based months
		// in the entries and the month checks in isMovableHoliday.
		int month = date.get(Calendar.MONTH) + 1;
		int day = date.get(Calendar.DAY_OF_MONTH);
		int year = date.get(Calendar.YEAR);

		boolean isCustomHoliday = customHolidays.stream()
				.anyMatch(holiday -> isCustomHoliday(holiday, day, month, year));

		return isCustomHoliday || isMovableHoliday(day, month, year);
	}

	protected static boolean isFreeDay(long time, boolean dontSendOnWeekends,
											  boolean dontSendOnHolidaysAndDaysOff) {
		// If any of these checks throws, for example on an entry that is not a number, the
		// exception is logged and the day is treated as not free.
		try {
			Calendar tempDate = Calendar.getInstance();
			tempDate.setTimeInMillis(time);

			if (dontSendOnWeekends && dontSendOnHolidaysAndDaysOff) {
				return isWeekend(tempDate) || isFreeDay(tempDate);
			} else if (dontSendOnWeekends) {
				return isWeekend(tempDate);
			} else if(dontSendOnHolidaysAndDaysOff) {
                return isFreeDay(tempDate);
            } else {
                return false;
            }
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Matches a custom holiday entry in the form MM-DD or YYYY-MM-DD.
	 */
	private static boolean isCustomHoliday(String customHoliday, int day, int month, int year) {
		// Entries with one part, or with more than three parts, match nothing. Integer.parseInt
		// throws on parts that are not plain digits.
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

	private static boolean isMovableHoliday(Integer day, Integer month, Integer year) {
		// Only three keys of the map that getHoliday builds are checked here. The other dates it
		// holds do not make a day free.
		HashMap<String, Calendar> holidays = getHoliday(year);

		if (month == holidays.get("Lany Poniedziałek").get(Calendar.MONTH) + 1 &&
				day == holidays.get("Lany Poniedziałek").get(Calendar.DAY_OF_MONTH)) {
			return true;
		} else if (month == holidays.get("Zesłanie Ducha Świętego").get(Calendar.MONTH) + 1 &&
				day == holidays.get("Zesłanie Ducha Świętego").get(Calendar.DAY_OF_MONTH)) {
			return true;
		} else if (month == holidays.get("Boże Ciało").get(Calendar.MONTH) + 1 &&
				day == holidays.get("Boże Ciało").get(Calendar.DAY_OF_MONTH)) {
			return true;
		}
		return false;
	}

	/**
	 * Computes the Easter date for the given year and the movable feasts derived from it.
	 */
	public static HashMap<String, Calendar> getHoliday(int year) {

		log.trace("************************* getHoliday(year=" + year + ") ********************");

		try {
			HashMap<String, Calendar> swieta = new HashMap<>();
		    double rok, a, b, c, d, e, f, g, h, j, k, s, u, xx, yy, nrd;
		    int czy;

            rok = Math.floor(year);
            czy = 0;
            // czy is 1 in a leap year: 2024 and 2000 give 1, while 1900 gives 0.
            if (rok % 4  == 0) czy=1;
            if (rok % 100  == 0) czy=0;
            if (rok % 400  == 0) czy=1;

            // year/19 and year/100 are integer divisions, so Math.floor leaves them unchanged. The
            // steps follow the Gregorian Easter computation and end with xx as the month (3 or 4)
            // and yy + 1 as the day.
            a = year - 19 * (Math.floor(year/19));
            b = Math.floor(year/100);
            c = year - b*100;
            d = Math.floor(b/4);
            e = b - d*4;
            f = Math.floor((b+8)/25);
            g = Math.floor((b-f+1)/3);
            h = (19*a+b-d-g+15) - 30*Math.floor((19*a+b-d-g+15)/30);
            j = Math.floor(c/4);
            k = c - 4*j;
            s = (32+2*e+2*j-h-k) - 7*Math.floor((32+2*e+2*j-h-k)/7);
            u = Math.floor((a+11*h+22*s)/451);
            xx = Math.floor((h+s-7*u+114)/31);
            yy = (h+s-7*u+114) - 31*xx;
            // nrd is Easter Sunday's day of the year, with 1 January as day 1. For 2024, xx is 3
            // and yy is 30, so nrd = -34 + 93 + 30 + 1 + 1 = 91, which is 31 March.
            nrd = (-34)+31*xx+yy+1+czy;



            // Each entry is a fixed offset in days from Easter and is converted with the same leap
            // flag.
            swieta.put("Tłusty czwartek", getHolidayDate(czy, (int) nrd-52, year));
            swieta.put("Ostatnia sobota karnawału", getHolidayDate(czy, (int) nrd-50, year));
            swieta.put("Ostatki", getHolidayDate(czy, (int) nrd-47, year));
            swieta.put("Popielec", getHolidayDate(czy, (int) nrd-46, year));
            swieta.put("Niedziela Palmowa", getHolidayDate(czy, (int) nrd-7, year));
            swieta.put("Wielki Czwartek", getHolidayDate(czy, (int) (nrd)-3, year));
            swieta.put("Wielki Piątek", getHolidayDate(czy, (int) (nrd)-2, year));
            swieta.put("Wielka Sobota", getHolidayDate(czy, (int)(nrd)-1, year));
            swieta.put("Wielkanoc", getHolidayDate(czy, (int) nrd, year));
            swieta.put("Lany Poniedziałek", getHolidayDate(czy, (int) nrd+1, year));
            swieta.put("Wniebowstąpienie", getHolidayDate(czy, (int) nrd+39, year));
            swieta.put("Zesłanie Ducha Świętego", getHolidayDate(czy, (int) (nrd)+49, year));
            swieta.put("Boże Ciało", getHolidayDate(czy, (int) (nrd)+60, year));

			return swieta;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Turns day of the year kt into a date, with pr as the leap flag (1 adds the extra February
	 * day). Each later month's threshold overrides the one before it. For kt 91 and pr 1, the
	 * checks end with date 31 and month 2, which is 31 March. Days past the June range are not
	 * mapped to a later month, and the returned date is at midnight local time.
	 */
	public static Calendar getHolidayDate(int pr, int kt, int year) {
		log.trace("************************* getHolidayDate(pr=" + pr + ", kt=" + kt + ", year=" + year + ") ********************");
		try {
            int month = 0;
		    int date = kt;

            if (kt > 31) {
                date = kt - 31; //luty
                month = 1;
            }
            if (kt > 59+pr) {
                date = kt - 59 - pr; //marzec
                month = 2;
            }
            if (kt > 90+pr) {
                date = kt - 90 - pr; //kwiecień
                month = 3;
            }
            if (kt > 120+pr) {
                date = kt - 120 - pr; //maj
                month = 4;
            }
            if (kt > 151+pr) {
                date = kt - 151 - pr; //czerwiec
                month = 5;
            }

			Calendar cal = new GregorianCalendar(year, month, date);

			return cal;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

}
