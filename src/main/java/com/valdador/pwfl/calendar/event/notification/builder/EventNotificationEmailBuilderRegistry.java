/*
 * Maps each EventNotificationEmailType to its single builder. Spring injects every
 * EventNotificationEmailBuilder bean into the list, init indexes them by emailType() after
 * construction, and getBuilder looks up by type. Two builders for one type stop startup, and
 * asking for a type with no builder fails at call time.
 */
package com.valdador.pwfl.calendar.event.notification.builder;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class EventNotificationEmailBuilderRegistry {

    private final List<EventNotificationEmailBuilder> emailBuilders;

    /**
     * Filled once in init and only read afterwards; it is initialized here, so the generated
     * constructor takes only the builder list.
     */
    private final Map<EventNotificationEmailType, EventNotificationEmailBuilder> emailBuilderMap = new EnumMap<>(EventNotificationEmailType.class);

    @PostConstruct
    private void init() {
        for (EventNotificationEmailBuilder builder : emailBuilders) {
            // put returns the earlier builder for the same type, which signals a duplicate and
            // aborts with IllegalStateException.
            if (emailBuilderMap.put(builder.emailType(), builder) != null) {
                throw new IllegalStateException("Duplicate EventNotificationEmailBuilder for type: " + builder.emailType());
            }
        }
    }

    public EventNotificationEmailBuilder getBuilder(final EventNotificationEmailType type) {
        // EnumMap.get returns null for a null type as well, so a null argument also ends in
        // NoSuchElementException.
        final EventNotificationEmailBuilder builder = emailBuilderMap.get(type);

        if (builder == null) {
            throw new NoSuchElementException("No builder found for type: " + type);
        }

        return builder;
    }

}
