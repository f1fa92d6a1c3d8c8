/*
 * Checks calendar events before they are stored and prepares their participant entities.
 * validateUserCalendarEvent checks a personal event's fields in a fixed order and throws at the
 * first failure, with the message taken from MessageHelperBean.
 * prepareParticipantsBeforeCreateEvent turns the event's participants into entities tied to the
 * new event entity. validateProcessCalendarEventDates parses the start, resolves the end from the
 * calendar's fixed duration or from the given string, and checks both ends against the calendar's
 * workday, Saturday and Sunday-or-holiday restrictions using holidays from HolidaysCache.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.process.ProcessCreateRestriction;
import com.valdador.pwfl.calendar.process.ProcessCreateType;
import com.valdador.pwfl.calendar.support.CalendarDateConverter;
import com.valdador.pwfl.calendar.support.HolidaysCache;
import com.valdador.pwfl.calendar.user.UserCalendarEventParticipant;
import com.valdador.pwfl.calendar.user.UserCalendarEventParticipantEntity;
import com.valdador.pwfl.calendar.user.UserCalendarMapper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class EventValidator {

    private final UserCalendarMapper calendarMapper;
    private final MessageHelperBean messageHelper;
    private final CalendarDateConverter calendarDateConverter;
    private final HolidaysCache holidaysCache;


    /**
     * Blank title and null dates are reported before the length and ordering checks that
     * dereference them; equal start and end pass. Missing fields raise EmptyPropertyException
     * naming the field, and rule breaks raise IllegalArgumentException.
     */
    public void validateUserCalendarEvent(UserCalendarEvent event) throws EmptyPropertyException, IllegalArgumentException {
        if (StringUtils.isBlank(event.getTitle())) {
            throw new EmptyPropertyException("title", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Title")));
        }
        if (event.getTitle().length() > 255) {
            throw new IllegalArgumentException(messageHelper.getMessage("Tytul_wydarzenia_nie_moze_byc_dluzszy_niz", 255));
        }
        if (event.getDescription() != null && event.getDescription().length() > 1000) {
            throw new IllegalArgumentException(messageHelper.getMessage("Opis_wydarzenia_nie_moze_byc_dluzszy_niz", 1000));
        }
        if (event.getStartDateTimeUTC() == null) {
            throw new EmptyPropertyException("startDateTime", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Data_rozpoczecia")));
        }
        if (event.getEndDateTimeUTC() == null) {
            throw new EmptyPropertyException("endDateTime", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Data_zakonczenia")));
        }

        if (event.getStartDateTimeUTC().isAfter(event.getEndDateTimeUTC())) {
            throw new IllegalArgumentException(messageHelper.getMessage("Data_zakonczenia_musi_byc_pozniejsza_niz_data_rozpoczecia"));
        }
        if (StringUtils.isBlank(event.getTimeZone())) {
            throw new EmptyPropertyException("timeZone", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Strefa_czasowa")));
        }
        // A null participant set counts as empty and participants without a user are skipped; the
        // owner appearing among the rest is rejected.
        boolean isOwnerAmongParticipants = Optional.ofNullable(event.getParticipants()).orElseGet(Collections::emptySet).stream().map(UserCalendarEventParticipant::getUser).filter(Objects::nonNull).anyMatch(user -> user.equals(event.getOwner()));
        if (isOwnerAmongParticipants) {
            throw new IllegalArgumentException(messageHelper.getMessage("Wlasciciel_wydarzenia_nie_moze_byc_wsrod_uczestnikow"));
        }
    }

    /**
     * Every participant entity is linked to eventEntity and starts as UNKNOWN. Mapping happens
     * before the null-user filter, so such participants are mapped and then dropped. With no
     * participants an empty immutable Set.of() is returned.
     */
    public Set<UserCalendarEventParticipantEntity> prepareParticipantsBeforeCreateEvent(UserCalendarEvent event, UserCalendarEventEntity eventEntity) {
        Set<UserCalendarEventParticipantEntity> participants = Set.of();
        if (event.getParticipants() != null) {
            participants = event.getParticipants().stream()
                    .map(calendarMapper::toUserCalendarEventParticipantEntity)
                    .map(p -> {
                        p.setEvent(eventEntity);
                        // Ustawiamy dla każdego uczestnika status domyślny
                        p.setStatus(EventInvitationStatus.UNKNOWN);
                        return p;
                    })
                    .filter(p -> p.getUser() != null)
                    .collect(Collectors.toSet());
        }
        return participants;
    }

    public void validateProcessCalendarEventDates(ProcessCalendar processCalendar,
                                                  String startDateTime,
                                                  @Nullable String endDateTime,
                                                  boolean allDay) {
        // A DISABLED calendar is rejected before any date is parsed, with the calendar's name in
        // the message.
        if (processCalendar.getProcessCreateType().equals(ProcessCreateType.DISABLED)){
            throw new IllegalArgumentException(messageHelper.getMessage(
                    "Tworzenie_wydarzen_w_kalendarzu_procesowym_niedozwolone",
                    processCalendar.getName()));
        }
        LocalDateTime startDateTimeUTC = calendarDateConverter.toLocalDateTime(startDateTime, allDay);
        LocalDateTime endDateTimeUTC = resolveProcessCalendarEventEndTime(endDateTime, allDay, processCalendar, startDateTimeUTC);

        if (endDateTimeUTC.isBefore(startDateTimeUTC)) {
            throw new IllegalArgumentException(messageHelper.getMessage("Data_zakonczenia_musi_byc_pozniejsza_niz_data_rozpoczecia"));
        }
        // Holidays are fetched once for the start-to-end date span, and only the start and end
        // moments are checked, so a weekend or holiday strictly between them causes no rejection.
        Set<LocalDate> holidaysInPeriod = holidaysCache.getHolidaysInPeriod(startDateTimeUTC.toLocalDate(), endDateTimeUTC.toLocalDate());
        if (isEventDateValidAgainstRestrictions(startDateTimeUTC, processCalendar.getProcessCreateRestriction(), holidaysInPeriod)
                && isEventDateValidAgainstRestrictions(endDateTimeUTC, processCalendar.getProcessCreateRestriction(), holidaysInPeriod)) {
            return;
        }
        throw new IllegalArgumentException(messageHelper.getMessage("Niedozwolona_data_wydarzenia_kalendarza_procesowego"));
    }

    /**
     * When the calendar has no end-time variable but a fixed duration, the end is computed from
     * the start and the given endDateTime is ignored; otherwise the string is parsed. All-day
     * calendars add whole days minus one, so 2880 minutes (2 days) ends on the day after the start
     * and 1440 minutes on the start day itself; other calendars add the raw minutes. The all-day
     * choice here follows the calendar, not the allDay argument.
     */
    private LocalDateTime resolveProcessCalendarEventEndTime(@Nullable String endDateTime,
                                                             boolean allDay,
                                                             ProcessCalendar processCalendar,
                                                             LocalDateTime startDateTimeUTC) {
        if (processCalendar.getVariableIdEndDateTime() == null && processCalendar.getDurationMinutes() != null) {
            long days = Duration.ofMinutes(processCalendar.getDurationMinutes()).toDays() - 1;
            return processCalendar.isAllDay()
                    ? startDateTimeUTC.plusDays(days)
                    : startDateTimeUTC.plusMinutes(processCalendar.getDurationMinutes());
        } else {
            return calendarDateConverter.toLocalDateTime(endDateTime, allDay);
        }
    }

    /**
     * Monday to Friday have getValue 1 to 5, hence the < 6 test for workdays. Sunday and listed
     * holidays both fall under allowHolidays, so a holiday on a Wednesday is rejected when either
     * workdays or holidays are disallowed.
     */
    private boolean isEventDateValidAgainstRestrictions(LocalDateTime eventDateTime,
                                                        ProcessCreateRestriction processCreateRestriction,
                                                        Set<LocalDate> holidaysInPeriod) {
        DayOfWeek dayOfWeek = eventDateTime.getDayOfWeek();

        if (!processCreateRestriction.allowWorkdays() && dayOfWeek.getValue() < 6) {
            return false;
        }

        if (!processCreateRestriction.allowSaturdays() && dayOfWeek.equals(DayOfWeek.SATURDAY)) {
            return false;
        }

        boolean isHoliday = holidaysInPeriod.contains(eventDateTime.toLocalDate());
        if (!processCreateRestriction.allowHolidays() && (dayOfWeek.equals(DayOfWeek.SUNDAY) || isHoliday)) {
            return false;
        }

        return true;
    }
}
