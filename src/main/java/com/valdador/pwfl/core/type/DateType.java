/*
 * Turns dates, date-times, java.util.Date objects and text into Joda LocalDate values and writes
 * them to JSON as yyyy-MM-dd text; serializeJson runs each value through convert first, so every
 * accepted form prints the same way.
 */
package com.valdador.pwfl.core.type;

import com.valdador.pwfl.core.type.support.JsonTypeBase;

import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Date values ({@link LocalDate}); text form "yyyy-MM-dd".
 */
public class DateType extends JsonTypeBase<LocalDate> {

    static final DateTimeFormatter FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");

    DateType() {
        super("date", LocalDate.class);
    }

    @Override
    public LocalDate convert(Object value) {
        if (value == null || value instanceof LocalDate) {
            return (LocalDate) value;
        }
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).toLocalDate();
        }
        if (value instanceof Date) {
            // fromDateFields reads the Date's fields in the default time zone.
            return LocalDate.fromDateFields((Date) value);
        }
        String text = value.toString().trim();
        // Blank text means no value rather than a parse error; other text that does not match the
        // pattern makes parse throw.
        if (text.isEmpty()) {
            return null;
        }
        // "2024-05-01 12:00" keeps only the date part
        return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text, FORMAT);
    }

    @Override
    public Object serializeJson(Object value) {
        LocalDate date = convert(value);
        return date == null ? null : FORMAT.print(date);
    }

}
