/*
 * Service contract for calendars backed by views. It joins the editable entity operations with the
 * calendar, share link and calendar event service contracts. It adds a check that a view already
 * has a calendar, event retrieval over a time interval, and management of the calendar's
 * translations.
 */
package com.valdador.pwfl.calendar.view.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.api.CalendarEventService;
import com.valdador.pwfl.calendar.api.CalendarService;
import com.valdador.pwfl.calendar.api.CalendarShareLinkService;
import com.valdador.pwfl.calendar.event.ViewCalendarEvent;
import com.valdador.pwfl.calendar.exception.ResolvingViewVariableTypeException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.ViewCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ViewEventsFetchException;
import com.valdador.pwfl.calendar.exception.ViewEventsMappingException;
import com.valdador.pwfl.calendar.exception.ViewNoPermissionException;
import com.valdador.pwfl.calendar.exception.ViewNotFoundException;
import com.valdador.pwfl.calendar.view.ViewCalendarEntity;
import com.valdador.pwfl.calendar.view.ViewCalendarTranslation;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nullable;

public interface ViewCalendarService extends EditableService<ViewCalendarEntity, Long>, CalendarService, CalendarShareLinkService, CalendarEventService {

     boolean existsByViewId(long viewId);

     /**
      * The interval bounds and the search form model may be null. The time zone is passed
      * alongside the bounds. The declared exceptions cover a missing calendar or view, a date
      * variable whose type cannot be resolved, failures fetching or mapping the view's events, and
      * a user lacking access.
      */
     List<ViewCalendarEvent> getEventsForCalendarByInterval(Long viewCalendarId, User user, @Nullable OffsetDateTime intervalStart, @Nullable OffsetDateTime intervalEnd,
                                                               @Nullable SearchFormModelDto searchFormModel, TimeZone timeZone)
             throws ViewCalendarNotFoundException, ViewNotFoundException, ResolvingViewVariableTypeException,
             ViewEventsFetchException, ViewEventsMappingException, UnauthorizedCalendarOperationException, ViewNoPermissionException;

     /**
      * Takes the same arguments as ViewCalendarTranslationDao.findByLocale: a locale and optional
      * association paths.
      */
     List<ViewCalendarTranslation> getViewCalendarTranslationsForLocale(Locale locale, String... joins);
     void updateViewCalendarTranslation(Long translationId, String value);
     void deleteViewCalendarTranslation(Long translationId);
     Long addViewCalendarTranslation(Long viewCalendarId, ViewCalendarTranslation translation);
     void deleteViewCalendarTranslationsForLocale(Locale locale);
     String getCalendarTranslation(Long calendarId, TranslatedFieldType fieldType);
}
