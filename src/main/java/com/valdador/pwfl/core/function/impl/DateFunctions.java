/*
 * Works on Joda LocalDate and LocalDateTime values: reads the current date or date-time, formats
 * by a named keyword, and shifts a value by a signed interval in a named unit. It also compares
 * either two values or each element of an array against one value. The Unit enum turns a unit name
 * into a Joda DurationFieldType for the shift functions, and the LocalDate overload of formatDate
 * converts to midnight and delegates to the LocalDateTime one. Formatting and shifting return null
 * for a null date, and the pairwise comparisons treat two nulls as equal and a single null as not
 * comparable.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

@Functions
public class DateFunctions {

    /**
     * Keywords accepted by formatDate, matched with case-sensitive equals, so "Date" is rejected.
     */
    public static final String DATETIME_FORMAT = "datetime";
    public static final String DATE_FORMAT = "date";
    public static final String TIME_FORMAT = "time";
    public static final String YEAR_FORMAT = "year";
    public static final String MONTH_FORMAT = "month";
    public static final String DAY_FORMAT = "day";

    /**
     * Each constant pairs a Joda duration field with lookup aliases; month uses "m" and minute "i"
     * so the single letters stay distinct.
     */
    enum Unit {
        YEAR(DurationFieldType.years(), "y", "year"), MONTH(DurationFieldType.months(), "m", "month"), WEEK(
                DurationFieldType.weeks(), "w", "week"), DAY(DurationFieldType.days(), "d",
                "day"), HOUR(DurationFieldType.hours(), "h", "hour"), MINUTE(DurationFieldType.minutes(), "i",
                "minute"), SECOND(DurationFieldType.seconds(), "s", "second");

        String[] aliases;
        DurationFieldType type;

        Unit(DurationFieldType type, String... aliases) {
            this.aliases = aliases;
            this.type = type;
        }

        DurationFieldType type() {
            return type;
        }

        static Unit find(String unitName) {
            // Lowercasing lets "Day" or "D" match; a null name throws NullPointerException here.
            String u = unitName.toLowerCase();
            for (Unit unit : Unit.values()) {
                if (ArrayUtils.contains(unit.aliases, u)) {
                    return unit;
                }
            }
            // Only the listed aliases match, so a plural such as "days" throws.
            throw new IllegalArgumentException("Unknown unit type: " + unitName);
        }
    }

    /**
     * @return current date.
     */
    @Function(context = true)
    public LocalDate currentDate() {
        // LocalDate.now() reads the system clock in the JVM default time zone.
        return LocalDate.now();
    }

    /**
     * @return current datetime.
     */
    @Function(context = true)
    public LocalDateTime currentDateTime() {
        return LocalDateTime.now();
    }

    @Function
    public String formatDate(LocalDate date, String format) {
        if (date == null) {
            return null;
        }
        // Midnight makes the time keyword give "00:00:00" for a plain date, and the datetime
        // keyword end in 00:00:00.
        return formatDate(date.toLocalDateTime(LocalTime.MIDNIGHT), format);
    }

    @Function
    public String formatDate(LocalDateTime dateTime, String format) {
        if (dateTime == null) {
            return null;
        }
        if (DATETIME_FORMAT.equals(format)) {
            // Joda pattern letters: MM is month whereas mm would be minutes, and HH is the 24-hour
            // clock.
            return dateTime.toString("yyyy-MM-dd HH:mm:ss");
        }
        if (DATE_FORMAT.equals(format)) {
            return dateTime.toString("yyyy-MM-dd");
        }
        if (TIME_FORMAT.equals(format)) {
            return dateTime.toString("HH:mm:ss");
        }
        if (YEAR_FORMAT.equals(format)) {
            return dateTime.toString("yyyy");
        }
        if (MONTH_FORMAT.equals(format)) {
            return dateTime.toString("MM");
        }
        if (DAY_FORMAT.equals(format)) {
            return dateTime.toString("dd");
        }
        // A null or unknown format throws, but a null date returns null before the format is
        // checked, so formatDate(null, "bogus") gives null.
        throw new IllegalArgumentException("Unknown date format: " + format);
    }

    @Function
    public LocalDate calcDate(LocalDate date, int interval, String unit) {
        if (date == null) {
            return null;
        }
        // A negative interval subtracts. Joda clamps to the month's last valid day, so the 31st
        // plus one month in a 30-day month gives the 30th. The hour, minute and second units are
        // not supported by LocalDate and make withFieldAdded throw IllegalArgumentException.
        return date.withFieldAdded(Unit.find(unit).type(), interval);
    }

    @Function
    public LocalDateTime calcDateTime(LocalDateTime date, int interval, String unit) {
        if (date == null) {
            return null;
        }
        // All seven units apply here; "i" with 90 adds 90 minutes, carrying into the hour.
        return date.withFieldAdded(Unit.find(unit).type(), interval);
    }

    /**
     * Equal or earlier gives true, so the same date on both sides is true here while lt reports it
     * as false.
     */
    @Function
    public boolean le(LocalDate date1, LocalDate date2) {
        if (date1 == null && date2 == null) {
            return true;
        }
        if (date1 == null || date2 == null) {
            return false;
        }
        return date1.equals(date2) || date1.isBefore(date2);
    }

    @Function
    public boolean le(LocalDateTime date1, LocalDateTime date2) {
        if (date1 == null && date2 == null) {
            return true;
        }
        if (date1 == null || date2 == null) {
            return false;
        }
        return date1.equals(date2) || date1.isBefore(date2);
    }

    /**
     * Strict: any null, and equal values, give false.
     */
    @Function
    public boolean lt(LocalDate date1, LocalDate date2) {
        if (date1 == null && date2 == null) {
            return false;
        }
        if (date1 == null || date2 == null) {
            return false;
        }
        return date1.isBefore(date2);
    }

    @Function
    public boolean lt(LocalDateTime date1, LocalDateTime date2) {
        if (date1 == null && date2 == null) {
            return false;
        }
        if (date1 == null || date2 == null) {
            return false;
        }
        return date1.isBefore(date2);
    }

    @Function
    public boolean ge(LocalDate date1, LocalDate date2) {
        if (date1 == null && date2 == null) {
            return true;
        }
        if (date1 == null || date2 == null) {
            return false;
        }
        return date1.equals(date2) || date1.isAfter(date2);
    }

    @Function
    public boolean ge(LocalDateTime date1, LocalDateTime date2) {
        if (date1 == null && date2 == null) {
            return true;
        }
        if (date1 == null || date2 == null) {
            return false;
        }
        return date1.equals(date2) || date1.isAfter(date2);
    }

    @Function
    public boolean gt(LocalDate date1, LocalDate date2) {
        if (date1 == null && date2 == null) {
            return false;
        }
        if (date1 == null || date2 == null) {
            return false;
        }
        return date1.isAfter(date2);
    }

    @Function
    public boolean gt(LocalDateTime date1, LocalDateTime date2) {
        if (date1 == null && date2 == null) {
            return false;
        }
        if (date1 == null || date2 == null) {
            return false;
        }
        return date1.isAfter(date2);
    }

    /**
     * The loop returns at the first element involving a null, so nulls decide by position. With a
     * null date2 the result depends only on dates[0]: true if it is null, false otherwise. A null
     * element before the first match gives false even if a later element matches. An empty array
     * gives false, and a null array throws NullPointerException.
     */
    @Function
    public boolean anyGe(LocalDate[] dates, LocalDate date2) {
        for (LocalDate date1 : dates) {
            if (date1 == null && date2 == null) {
                return true;
            }
            if (date1 == null || date2 == null) {
                return false;
            }
            if (date1.equals(date2) || date1.isAfter(date2)) {
                return true;
            }
        }
        return false;
    }

    @Function
    public boolean anyGe(LocalDateTime[] dates, LocalDateTime date2) {
        for (LocalDateTime date1 : dates) {
            if (date1 == null && date2 == null) {
                return true;
            }
            if (date1 == null || date2 == null) {
                return false;
            }
            if (date1.equals(date2) || date1.isAfter(date2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike gt, a null element paired with a null date2 gives true here.
     */
    @Function
    public boolean anyGt(LocalDate[] dates, LocalDate date2) {
        for (LocalDate date1 : dates) {
            if (date1 == null && date2 == null) {
                return true;
            }
            if (date1 == null || date2 == null) {
                return false;
            }
            if (date1.isAfter(date2)) {
                return true;
            }
        }
        return false;
    }

    @Function
    public boolean anyGt(LocalDateTime[] dates, LocalDateTime date2) {
        for (LocalDateTime date1 : dates) {
            if (date1 == null && date2 == null) {
                return true;
            }
            if (date1 == null || date2 == null) {
                return false;
            }
            if (date1.isAfter(date2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same early-return rule as anyGe: scanning [later, earlier] against a date between them
     * returns true at the second element, but [null, earlier] returns false at the first.
     */
    @Function
    public boolean anyLe(LocalDate[] dates, LocalDate date2) {
        for (LocalDate date1 : dates) {
            if (date1 == null && date2 == null) {
                return true;
            }
            if (date1 == null || date2 == null) {
                return false;
            }
            if (date1.equals(date2) || date1.isBefore(date2)) {
                return true;
            }
        }
        return false;
    }

    @Function
    public boolean anyLe(LocalDateTime[] dates, LocalDateTime date2) {
        for (LocalDateTime date1 : dates) {
            if (date1 == null && date2 == null) {
                return true;
            }
            if (date1 == null || date2 == null) {
                return false;
            }
            if (date1.equals(date2) || date1.isBefore(date2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strictly earlier only; an element equal to date2 does not count.
     */
    @Function
    public boolean anyLt(LocalDate[] dates, LocalDate date2) {
        for (LocalDate date1 : dates) {
            if (date1 == null && date2 == null) {
                return true;
            }
            if (date1 == null || date2 == null) {
                return false;
            }
            if (date1.isBefore(date2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same null and empty-array outcomes as the LocalDate overload.
     */
    @Function
    public boolean anyLt(LocalDateTime[] dates, LocalDateTime date2) {
        for (LocalDateTime date1 : dates) {
            if (date1 == null && date2 == null) {
                return true;
            }
            if (date1 == null || date2 == null) {
                return false;
            }
            if (date1.isBefore(date2)) {
                return true;
            }
        }
        return false;
    }
}
