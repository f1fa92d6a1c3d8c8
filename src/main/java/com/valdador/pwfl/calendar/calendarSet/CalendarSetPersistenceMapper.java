package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.Calendars;
import com.valdador.pwfl.calendar.calendarSet.domain.Name;
import com.valdador.pwfl.calendar.calendarSet.domain.Owner;
import com.valdador.pwfl.calendar.calendarSet.domain.ShareLinkId;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class CalendarSetPersistenceMapper {

    private final UserService userService;

    CalendarSetEntity toEntity(CalendarSet calendarSet) {
        // A set that has not been stored yet has no id, so the entity key stays null and the
        // sequence assigns one on save.
        var id = calendarSet.id() != null ? calendarSet.id().id() : null;
        // The domain Owner holds only a user name, so the full User needed for the owner_id join
        // is looked up here.
        var owner = userService.getUser(calendarSet.owner().userId());
        // An empty Optional becomes a null column, which marks the set as unshared.
        var shareLinkId = calendarSet.shareLinkId()
                .map(ShareLinkId::shareLinkId)
                .orElse(null);
        // Copies each CalendarId into an embeddable in list order; an empty domain list gives an
        // empty collection.
        var calendars = calendarSet.calendars().calendars().stream()
                .map(calendarId -> new CalendarEntityId(calendarId.id(), calendarId.calendarType()))
                .toList();

        return CalendarSetEntity.builder()
                .id(id)
                .name(calendarSet.name().name())
                .owner(owner)
                .shareLinkId(shareLinkId)
                .calendars(calendars)
                .build();
    }

    /**
     * Reads only the calendars collection, never shares, so the lazy share rows are not loaded by
     * this conversion.
     */
    CalendarSet toDomain(CalendarSetEntity entity) {
        var calendarIds = entity.getCalendars().stream()
                .map(calendarEntityId -> new CalendarId(
                        calendarEntityId.getId(),
                        calendarEntityId.getCalendarType()
                ))
                .toList();

        return new CalendarSet(
                new CalendarSetId(entity.getId()),
                new Name(entity.getName()),
                new Owner(entity.getOwner().getUserName()),
                new Calendars(calendarIds),
                Optional.ofNullable(entity.getShareLinkId()).map(ShareLinkId::new)
        );
    }
}
