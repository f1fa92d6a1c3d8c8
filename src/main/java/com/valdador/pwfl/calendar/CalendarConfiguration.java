/*
 * Builds three beans that map each CalendarType to the injected calendar, share-link or event
 * service for that type, so callers can pick an implementation by type. Spring injects every bean
 * of each service interface as a list, and each list is indexed into an EnumMap by the service's
 * own calendarType(). If two services report the same type, the later one in the list replaces the
 * earlier one. An empty list yields an empty map.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.api.CalendarEventService;
import com.valdador.pwfl.calendar.api.CalendarService;
import com.valdador.pwfl.calendar.api.CalendarShareLinkService;

import java.beans.ConstructorProperties;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"calendarServices", "calendarShareLinkServices", "calendarEventServices"}))
class CalendarConfiguration {

    // Every CalendarService bean in the context, in Spring's injection order. That order decides
    // which one wins when two share a type.
    private final List<CalendarService> calendarServices;
    private final List<CalendarShareLinkService> calendarShareLinkServices;
    private final List<CalendarEventService> calendarEventServices;

    @Bean
    Map<CalendarType, CalendarService> calendarServicesByType() {
        // EnumMap keeps keys in enum declaration order and throws NullPointerException if a
        // service returns a null type.
        Map<CalendarType, CalendarService> calendarServicesByType = new EnumMap<>(CalendarType.class);
        calendarServices.forEach(calendarQueryService -> calendarServicesByType.put(calendarQueryService.calendarType(), calendarQueryService));
        return calendarServicesByType;
    }

    @Bean
    Map<CalendarType, CalendarShareLinkService> calendarShareLinkServicesByType() {
        // Same indexing as calendarServicesByType, applied to the share-link services.
        Map<CalendarType, CalendarShareLinkService> calendarShareLinkServicesByType = new EnumMap<>(CalendarType.class);
        calendarShareLinkServices.forEach(calendarShareLinkService -> calendarShareLinkServicesByType.put(calendarShareLinkService.calendarType(), calendarShareLinkService));
        return calendarShareLinkServicesByType;
    }

    @Bean
    Map<CalendarType, CalendarEventService> calendarEventServicesByType() {
        // Same indexing again, for the event services.
        Map<CalendarType, CalendarEventService> calendarEventServicesByType = new EnumMap<>(CalendarType.class);
        calendarEventServices.forEach(calendarEventService -> calendarEventServicesByType.put(calendarEventService.calendarType(), calendarEventService));
        return calendarEventServicesByType;
    }
}
