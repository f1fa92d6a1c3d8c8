/*
 * Turns a list of events into an iCalendar model. Each event becomes a VEvent with a fresh random
 * UID and a TZID from the event's resolved zone. Its start and end are dates for all-day events
 * and zoned date-times otherwise. The zone comes from IcalTimeZoneResolver and is looked up in a
 * registry built once per builder.
 */
package com.valdador.pwfl.calendar.support;

import com.valdador.pwfl.calendar.event.Event;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.Temporal;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Uid;

import org.springframework.stereotype.Component;

@AllArgsConstructor
@Component
public class IcalCalendarBuilder {

	private static final String PROD_ID = "-//Valdador//PlusWorkflow 4.3//PL";

	private final TimeZoneRegistry timeZoneRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();
	private final IcalTimeZoneResolver icalTimeZoneResolver;

	public Calendar buildIcalCalendar(List<? extends Event> events) {
		Calendar icalCalendarModel = new Calendar()
				.withProdId(PROD_ID)
				.withDefaults()
				.getFluentTarget();

		// An empty list yields a calendar with no event components.
		for (Event event : events) {
			VEvent vEvent = buildIcalEvent(event);
			icalCalendarModel = icalCalendarModel.withComponent(vEvent).getFluentTarget();
		}

		return icalCalendarModel;
	}

	private VEvent buildIcalEvent(Event event) {
		var timeZone = timeZoneRegistry.getTimeZone(
				icalTimeZoneResolver.getEventZoneId(event).getId());
		var eventDates = resolveEventDates(event);
		// The UID is random on every call, so exporting the same event twice gives two different
		// UIDs.
		return (VEvent) new VEvent(eventDates[0], eventDates[1], event.getTitle())
				.withProperty(new Uid(UUID.randomUUID().toString()))
				.withProperty(timeZone.getVTimeZone().getRequiredProperty("TZID"))
				.getFluentTarget();
	}

	private Temporal[] resolveEventDates(Event event) {
		return event.isAllDay() ? resolveEventAllDayDates(event) : resolveEventNonAllDayDates(event);
	}

	/**
	 * Only the date parts are kept, so an event that starts and ends on the same day gets the
	 * following date as its end.
	 */
	private Temporal[] resolveEventAllDayDates(Event event) {
		return new Temporal[] {
				event.getStartDateTimeUTC().toLocalDate(),
				event.getEndDateTimeUTC().plusDays(1).toLocalDate() // +1 days, because iCal, end date is exclusive
		};
	}

	private Temporal[] resolveEventNonAllDayDates(Event event) {
		ZoneId zoneId = icalTimeZoneResolver.getEventZoneId(event);
		// Shifts the stored UTC times into the event's zone while keeping the instant, so 08:00
		// UTC in a +02:00 zone becomes 10:00.
		return new Temporal[] {
				event.getStartDateTimeUTC().atOffset(ZoneOffset.UTC).toZonedDateTime().withZoneSameInstant(zoneId),
				event.getEndDateTimeUTC().atOffset(ZoneOffset.UTC).toZonedDateTime().withZoneSameInstant(zoneId)
		};
	}

}
