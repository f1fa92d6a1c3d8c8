package com.valdador.pwfl.calendar.resource;

/**
 * Policy for creating an event when the calendar resource is already booked for that time.
 */
public enum CalendarResourceOverlappingEventsOptions {
    /**
     * Zawsze twórz wydarzenie nawet jeżeli w danym czasie jest już zajęty.
     */
    ALWAYS,
    /**
     * Nie twórz wydarzenia jeżeli zasób jest już zajęty w tym czasie.
     */
    NEVER,
    /**
     * Zawsze twórz wydarzenie, ale zwróć ostrzeżenie, jeżeli zasób jest zajęty.
     */
    WARNING
}
