/*
 * Declares the service contract for process calendars. It joins editable-entity operations with
 * the calendar, share-link and calendar-event contracts. On top of these it adds listing events
 * over an interval, managing translations of calendar fields, and creating or updating calendar
 * events that yield processes.
 */
package com.valdador.pwfl.calendar.process.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.api.CalendarEventService;
import com.valdador.pwfl.calendar.api.CalendarService;
import com.valdador.pwfl.calendar.api.CalendarShareLinkService;
import com.valdador.pwfl.calendar.event.CreateProcessCalendarEvent;
import com.valdador.pwfl.calendar.event.ModifyProcessCalendarEvent;
import com.valdador.pwfl.calendar.event.ProcessCalendarEvent;
import com.valdador.pwfl.calendar.exception.ProcessCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ProcessEventsFetchException;
import com.valdador.pwfl.calendar.exception.ProcessEventsMappingException;
import com.valdador.pwfl.calendar.exception.ResolvingProcessVariableTypeException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.process.ProcessCalendarEntity;
import com.valdador.pwfl.calendar.process.ProcessCalendarTranslation;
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

public interface ProcessCalendarService extends EditableService<ProcessCalendarEntity, Long>, CalendarService, CalendarShareLinkService, CalendarEventService {

    /**
     * from, to and searchForm are marked nullable, so implementations must accept an open-ended or
     * unfiltered request; the other parameters carry no such mark. Each declared checked exception
     * separates a distinct failure: missing calendar, variable type resolution, fetching, mapping
     * or authorisation.
     */
    List<ProcessCalendarEvent> getEventsForCalendarByInterval(final Long id,
                                                              final User user,
                                                              @Nullable final OffsetDateTime from,
                                                              @Nullable final OffsetDateTime to,
                                                              @Nullable final SearchFormModelDto searchForm,
                                                              final TimeZone userTimeZone) throws
            ProcessCalendarNotFoundException,
            ResolvingProcessVariableTypeException,
            ProcessEventsFetchException,
            ProcessEventsMappingException,
            UnauthorizedCalendarOperationException;

    /**
     * joins is a varargs list of association names, the same shape as findByLocale in the
     * translation DAO; callers may pass none.
     */
    List<ProcessCalendarTranslation> getProcessCalendarTranslationsForLocale(final Locale locale, final String... joins);

    void updateProcessCalendarTranslation(final Long translationId, final String newValue);

    void deleteProcessCalendarTranslation(final Long id);

    /**
     * Takes an id separately from the translation object and returns a Long.
     */
    Long addProcessCalendarTranslation(final Long id, final ProcessCalendarTranslation processCalendarTranslation);

    /**
     * Takes the whole Locale, with no field type or entity, so the removal covers every
     * translation stored for that locale.
     */
    void deleteProcessCalendarTranslationsForLocale(Locale locale);

    /**
     * Unlike the translation DAO lookup, this takes no Locale argument.
     */
    String getCalendarTranslation(final Long calendarId, final TranslatedFieldType translatedFieldType);

    /**
     * IllegalArgumentException is unchecked; listing it only documents that bad input is reported
     * this way. The result is a CreateProcessResult rather than an event.
     */
    CreateProcessResult createProcessCalendarEvent(long calendarId, User user, CreateProcessCalendarEvent event) throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException, IllegalArgumentException;

    /**
     * Beyond the create case, this can also fail with ValidationException.
     */
    void updateProcessCalendarEvent(long calendarId, User user, ModifyProcessCalendarEvent event) throws ProcessCalendarNotFoundException, UnauthorizedCalendarOperationException, IllegalArgumentException, ValidationException;
}
