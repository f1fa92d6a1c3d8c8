/*
 * Declares the calendar operations: listing and fetching calendars for a user, creating, updating
 * and deleting them, managing a share link, producing events for a time range, keeping per-locale
 * translations of calendar fields, and creating or modifying processes through calendar events.
 * Every method that takes a calendar id together with a User declares both
 * ProcessCalendarNotFoundException and UnauthorizedCalendarOperationException, so callers must
 * handle a missing calendar apart from one the user may not touch. Calendars pass in and out as
 * ProcessCalendar values, while generic entity operations are inherited from EditableService.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.CreateProcessCalendarEvent;
import com.valdador.pwfl.calendar.event.ModifyProcessCalendarEvent;
import com.valdador.pwfl.calendar.event.ProcessCalendarEvent;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.InvalidProcessDateVariableException;
import com.valdador.pwfl.calendar.exception.ProcessCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ProcessEventsFetchException;
import com.valdador.pwfl.calendar.exception.ProcessEventsMappingException;
import com.valdador.pwfl.calendar.exception.ResolvingProcessVariableTypeException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.workflow.form.validator.error.ValidationException;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nullable;

public interface ProcessCalendarService extends EditableService<ProcessCalendarEntity, Long> {

    List<ProcessCalendar> getProcessCalendarsForUser(User user);

    /**
     * The two checked exceptions let a caller tell a missing calendar from one this user may not
     * see.
     */
    ProcessCalendar getProcessCalendarForUser(Long id, User user)
            throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Takes no User, and reports empty properties, illegal arguments and a rejected date variable
     * through checked exceptions, not the return value.
     */
    ProcessCalendar createProcessCalendar(ProcessCalendar calendar)
            throws EmptyPropertyCalendarException, IllegalArgumentCalendarException,
            InvalidProcessDateVariableException;

    /**
     * Has no User parameter yet declares the unauthorized exception, on top of every exception
     * that creation declares.
     */
    ProcessCalendar updateProcessCalendar(long id, ProcessCalendar calendar)
            throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException,
            EmptyPropertyCalendarException, IllegalArgumentCalendarException,
            InvalidProcessDateVariableException;

    void deleteProcessCalendar(Long id, User user)
            throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException;

    String generateProcessCalendarShareLink(Long id, User user)
            throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Takes only a share link id and no User, and returns an ical4j Calendar; it declares the
     * event-resolution exceptions of the interval queries but no unauthorized one.
     */
    net.fortuna.ical4j.model.Calendar buildIcalCalendarForShareLinkId(String shareLinkId)
            throws ProcessCalendarNotFoundException, IllegalArgumentException,
            ResolvingProcessVariableTypeException, ProcessEventsFetchException,
            ProcessEventsMappingException;

    void deleteProcessCalendarShareLink(Long id, User user)
            throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException;

    /**
     * Either interval bound may be null; this overload passes no search model or time zone.
     */
    List<ProcessCalendarEvent> getEventsForProcessCalendarByInterval(ProcessCalendar processCalendar, User user,
                                                                     @Nullable OffsetDateTime from, @Nullable OffsetDateTime to)
            throws ProcessCalendarNotFoundException, ResolvingProcessVariableTypeException,
            ProcessEventsFetchException, ProcessEventsMappingException, UnauthorizedCalendarOperationException;

    /**
     * Adds an optional search form model and a TimeZone, which, unlike the other extra parameters,
     * is not marked nullable.
     */
    List<ProcessCalendarEvent> getEventsForProcessCalendarByInterval(ProcessCalendar processCalendar, User user,
                                                                     @Nullable OffsetDateTime from, @Nullable OffsetDateTime to,
                                                                     @Nullable SearchFormModelDto searchFormModel, TimeZone timeZone)
            throws ProcessCalendarNotFoundException, ResolvingProcessVariableTypeException,
            ProcessEventsFetchException, ProcessEventsMappingException, UnauthorizedCalendarOperationException;

    /**
     * The joins varargs may be empty.
     */
    List<ProcessCalendarTranslation> getProcessCalendarTranslationsForLocale(Locale locale, String... joins);

    void updateProcessCalendarTranslation(Long translationId, String value);

    void deleteProcessCalendarTranslation(Long translationId);

    Long addProcessCalendarTranslation(Long entityId, ProcessCalendarTranslation processCalendarTranslation);

    void deleteProcessCalendarTranslationsForLocale(Locale locale);

    /**
     * The two getProcessCalendarTranslation overloads differ only in whether the Locale is passed
     * explicitly.
     */
    String getProcessCalendarTranslation(Long processCalendarId, TranslatedFieldType fieldType);

    String getProcessCalendarTranslation(Long processCalendarId, TranslatedFieldType fieldType, Locale locale);

    /**
     * Returns a CreateProcessResult and declares IllegalArgumentException beside the not-found and
     * unauthorized checks.
     */
    CreateProcessResult createProcessCalendarEvent(long id, User user, CreateProcessCalendarEvent createProcessCalendarEvent)
            throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException, IllegalArgumentException;

    /**
     * Unlike creation it returns nothing, and it may also throw the workflow form
     * ValidationException.
     */
    void updateProcessCalendarEvent(long id, User user, ModifyProcessCalendarEvent modifyProcessCalendarEvent)
            throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException,
            IllegalArgumentException, ValidationException;
}
