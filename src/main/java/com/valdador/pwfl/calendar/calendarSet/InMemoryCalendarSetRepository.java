/*
 * Keeps calendar sets in a concurrent map keyed by numeric id, held only in process memory. save
 * gives each set a fresh id and stores a copy carrying it, while update and delete act on the id a
 * set already has; findByUser scans every entry.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

@Repository
public class InMemoryCalendarSetRepository implements CalendarSetRepository {

    private final Map<Long, CalendarSet> database = new ConcurrentHashMap<>();

    @Override
    public List<CalendarSet> findByUser(final User user) {
        return database.values().stream()
                .filter(calendarSet -> calendarSet.owner().userId().equals(user.getUserName()))
                .toList();
    }

    @Override
    public Optional<CalendarSet> findById(final CalendarSetId calendarSetId) {
        return Optional.ofNullable(database.get(calendarSetId.id()));
    }

    @Override
    public synchronized CalendarSet save(final CalendarSet calendarSet) {
        // The new id is the largest key plus one, so an empty map gives 1 and keys {1, 4} give 5;
        // synchronized stops two saves picking the same id, yet deleting the top id lets it
        // return.
        final var id = database.keySet().stream().max(Long::compareTo).orElse(0L) + 1L;
        CalendarSet domainToSave = new CalendarSet(
                new CalendarSetId(id), calendarSet.name(), calendarSet.owner(), calendarSet.calendars(), calendarSet.shareLinkId());
        database.put(id, domainToSave);
        return domainToSave;
    }

    @Override
    public void update(final CalendarSet calendarSet) {
        // Inserts when the id is absent, with no check.
        database.put(calendarSet.id().id(), calendarSet);
    }

    @Override
    public void delete(final CalendarSetId calendarSetId) {
        database.remove(calendarSetId.id());
    }

    void deleteAll() {
        database.clear();
    }

    List<CalendarSet> findAll() {
        // A snapshot copy, so later map changes never show in it.
        return new ArrayList<>(database.values());
    }
}
