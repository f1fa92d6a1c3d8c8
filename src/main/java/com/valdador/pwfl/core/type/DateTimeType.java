/*
 * Converts assorted values into Joda LocalDateTime and prints them for JSON. convert accepts
 * LocalDateTime, LocalDate, java.util.Date, or any other object's trimmed toString text, which is
 * parsed with a parse-only formatter built from five patterns. Blank text gives null. Output
 * always uses the full seconds pattern.
 */
package com.valdador.pwfl.core.type;

import com.valdador.pwfl.core.type.support.JsonTypeBase;

import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

/**
 * Date and time values ({@link LocalDateTime}); text form "yyyy-MM-dd HH:mm:ss" ("yyyy-MM-dd HH:mm"
 * and "yyyy-MM-dd" are read too).
 */
public class DateTimeType extends JsonTypeBase<LocalDateTime> {

    /**
     * Package-private, so other types in this package can print values in the same form.
     */
    static final DateTimeFormatter FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The printer is null, so this formatter can only parse; it accepts the two separator styles
     * with seconds, the two without seconds, and date only.
     */
    private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
            .append(null, new DateTimeParser[]{
                    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").getParser(),
                    DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").getParser(),
                    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").getParser(),
                    DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm").getParser(),
                    DateTimeFormat.forPattern("yyyy-MM-dd").getParser()})
            .toFormatter();

    DateTimeType() {
        super("datetime", LocalDateTime.class);
    }

    @Override
    public LocalDateTime convert(Object value) {
        if (value == null || value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        }
        if (value instanceof LocalDate) {
            // A date alone becomes that day at midnight.
            return ((LocalDate) value).toLocalDateTime(org.joda.time.LocalTime.MIDNIGHT);
        }
        if (value instanceof Date) {
            // LocalDateTime.fromDateFields reads the Date's fields in the JVM default time zone.
            return LocalDateTime.fromDateFields((Date) value);
        }
        // Text longer than 19 characters, the length of "yyyy-MM-dd HH:mm:ss", is cut to 19 before
        // parsing.
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // milliseconds are cut off
        return LocalDateTime.parse(text.length() > 19 ? text.substring(0, 19) : text, PARSER);
    }

    @Override
    public Object serializeJson(Object value) {
        LocalDateTime dateTime = convert(value);
        // Date-only input is printed with a time of 00:00:00, because FORMAT always includes
        // hours, minutes and seconds.
        return dateTime == null ? null : FORMAT.print(dateTime);
    }

}
