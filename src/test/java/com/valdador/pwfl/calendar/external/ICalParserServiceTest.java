/*
 * Parses a three-event iCal string with ical4j's CalendarBuilder and then passes the calendar and
 * the builder's time zone registry to ICalParserService. The service gets a message helper whose
 * source returns codes as messages. The test checks that the event with no start is dropped, and
 * that the timed event is converted to UTC and keeps its RRULE text. It also checks that the
 * all-day event's exclusive end date is moved back one day.
 */
package com.valdador.pwfl.calendar.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.i18n.MessageHelperBean;

import java.io.StringReader;
import java.time.LocalDateTime;
import java.util.List;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;

/**
 * An external calendar's iCal data as its synchronisation reads it (CalendarBuilder, then the
 * parser): times in UTC, all-day ends moved back to the last day, recurrence rules kept, and an
 * event without a start left out while the others still load.
 */
class ICalParserServiceTest {

    /**
     * Lines are joined with CRLF as iCal requires, and the trailing empty string makes the last
     * line end with CRLF too; the three events are a timed one with TZID and RRULE, an all-day one
     * with VALUE=DATE, and one with no DTSTART.
     */
    private static final String ICAL = String.join("\r\n",
            "BEGIN:VCALENDAR",
            "VERSION:2.0",
            "PRODID:-//test//calendar//EN",
            "BEGIN:VEVENT",
            "UID:planning-1",
            "DTSTAMP:20260301T000000Z",
            "SUMMARY:Planning",
            "DESCRIPTION:Room 2",
            "DTSTART;TZID=Europe/Warsaw:20260302T100000",
            "DTEND;TZID=Europe/Warsaw:20260302T113000",
            "RRULE:FREQ=WEEKLY;COUNT=3",
            "END:VEVENT",
            "BEGIN:VEVENT",
            "UID:holiday-2",
            "DTSTAMP:20260301T000000Z",
            "SUMMARY:Holiday",
            "DTSTART;VALUE=DATE:20260305",
            "DTEND;VALUE=DATE:20260307",
            "END:VEVENT",
            "BEGIN:VEVENT",
            "UID:broken-3",
            "DTSTAMP:20260301T000000Z",
            "SUMMARY:No start",
            "END:VEVENT",
            "END:VCALENDAR", "");

    @Test
    void readsEventsOfAnICalCalendar() throws Exception {
        MessageHelperBean messageHelper = new MessageHelperBean();
        StaticMessageSource messages = new StaticMessageSource();
        // Any code with no registered text comes back as the code itself instead of throwing, so
        // the parser can build its messages without a real message bundle.
        messages.setUseCodeAsDefaultMessage(true);
        messageHelper.setMessageSource(messages);
        CalendarBuilder calendarBuilder = new CalendarBuilder();
        // The builder is kept because its registry holds the Europe/Warsaw zone that the parser
        // needs to resolve TZID.
        Calendar calendar = calendarBuilder.build(new StringReader(ICAL));

        List<ICalEvent> events = new ICalParserService(messageHelper).getEvents(calendar, calendarBuilder.getRegistry());

        // Two of three events: broken-3 is skipped without stopping the rest, and file order is
        // kept.
        assertEquals(2, events.size());
        ICalEvent planning = events.get(0);
        assertEquals("Planning", planning.getName());
        assertEquals("Room 2", planning.getDescription());
        assertFalse(planning.isAllDay());
        // Warsaw is UTC+1 on 2 March 2026, before the summer time switch, so 10:00 becomes 09:00
        // and 11:30 becomes 10:30.
        assertEquals(LocalDateTime.of(2026, 3, 2, 9, 0), planning.getStartDateTimeUTC());
        assertEquals(LocalDateTime.of(2026, 3, 2, 10, 30), planning.getEndDateTimeUTC());
        // The pattern is the RRULE value alone, without the property name.
        assertEquals("FREQ=WEEKLY;COUNT=3", planning.getRecurrencePattern());

        ICalEvent holiday = events.get(1);
        assertEquals("Holiday", holiday.getName());
        assertTrue(holiday.isAllDay());
        // iCal's DTEND of 20260307 is exclusive, so the parser gives 6 March as the end; both ends
        // are at midnight.
        assertEquals(LocalDateTime.of(2026, 3, 5, 0, 0), holiday.getStartDateTimeUTC());
        assertEquals(LocalDateTime.of(2026, 3, 6, 0, 0), holiday.getEndDateTimeUTC());
        // An event without RRULE has a null pattern, not an empty string.
        assertNull(holiday.getRecurrencePattern());
    }
}
