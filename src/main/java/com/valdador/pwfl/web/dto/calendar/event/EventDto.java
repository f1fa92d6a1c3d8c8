package com.valdador.pwfl.web.dto.calendar.event;

import lombok.experimental.SuperBuilder;

/**
 * Common base of the calendar event DTOs (the web side of calendar.event.Event); its subclasses
 * carry the data of their kind of event.
 */
@SuperBuilder
public abstract class EventDto {
}
