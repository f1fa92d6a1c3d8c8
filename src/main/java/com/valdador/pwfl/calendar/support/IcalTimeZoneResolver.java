/*
 * Chooses the zone for an iCal event: a user calendar event uses its own zone ID and any other
 * event uses UTC. ZoneId.of throws for an unknown ID.
 */
package com.valdador.pwfl.calendar.support;

import com.valdador.pwfl.calendar.event.Event;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;

import java.time.ZoneId;

import org.springframework.stereotype.Component;

@Component
public class IcalTimeZoneResolver {

	public ZoneId getEventZoneId(Event event) {
		if (event instanceof UserCalendarEvent userCalendarEvent) {
			return ZoneId.of(userCalendarEvent.getTimeZone());
		}
		return ZoneId.of("UTC");
	}

}
