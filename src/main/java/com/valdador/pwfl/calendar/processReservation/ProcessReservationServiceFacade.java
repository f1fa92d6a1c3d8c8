/*
 * Exposes reservation operations under the bean name "processReservationService" and as the
 * plugin-provided ProcessReservationService. It wraps primitive arguments in domain value types
 * and delegates to ProcessResourceReservationService. Create and delete write an audit entry with
 * start and stop times, a success flag and their parameters, on success and on failure, and then
 * rethrow any exception. Counting is not audited.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.processReservation.domain.CalendarResourceId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessId;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservationId;
import com.valdador.pwfl.calendar.processReservation.domain.ReservationNameTemplate;
import com.valdador.pwfl.calendar.processReservation.domain.UserId;
import com.valdador.pwfl.calendar.support.CalendarDateConverter;
import com.valdador.pwfl.web.util.SessionUtils;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.LinkedHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service("processReservationService")
@Provides(ProcessReservationService.class)
@RequiredArgsConstructor
class ProcessReservationServiceFacade implements ProcessReservationService {

    private final ProcessResourceReservationService service;
    private final CalendarDateConverter calendarDateConverter;

    @Override
    public long createReservation(String processId, long calendarResourceId, boolean allDay, LocalDateTime startDateTimeUtc, LocalDateTime endDateTimeUtc, String nameTemplate) {
        // Captured before the delegate call so the audit entry spans the whole operation.
        Date started = new Date();
        // The reservation's owner comes from UserContext, while the audit username comes from
        // SessionUtils in audit. This line sits outside the try, so a failure here writes no audit
        // entry.
        String userName = UserContext.current().getUser().getUserName();
        try {
            ProcessResourceReservation createdReservation = service.createReservation(new UserId(userName),
                    new ProcessId(processId),
                    new CalendarResourceId(calendarResourceId),
                    new Period(allDay, startDateTimeUtc, endDateTimeUtc),
                    new ReservationNameTemplate(nameTemplate));

            // Unwraps the domain id into a primitive long for the return value and the audit
            // entry.
            long createdReservationId = createdReservation.id().id();

            java.util.Map<String, Object> auditParams = buildAuditParams(createdReservationId,
                    processId,
                    calendarResourceId,
                    allDay,
                    startDateTimeUtc,
                    endDateTimeUtc,
                    nameTemplate);
            audit(started, true, AuditTypes.AUDIT_CREATE_PROCESS_RESERVATION, auditParams);
            return createdReservationId;
        } catch (Exception e) {
            // The id is null because nothing was created, so buildAuditParams omits the "id" key.
            java.util.Map<String, Object> auditParams = buildAuditParamsWithException(null,
                    processId,
                    calendarResourceId,
                    allDay,
                    startDateTimeUtc,
                    endDateTimeUtc,
                    nameTemplate,
                    e);
            audit(started, false, AuditTypes.AUDIT_CREATE_PROCESS_RESERVATION, auditParams);
            // Catching Exception and rethrowing it compiles without a throws clause because the
            // try body throws only unchecked exceptions (Java's precise rethrow).
            throw e;
        }
    }

    @Override
    public void deleteReservation(long id) {
        Date started = new Date();
        try {
            service.deleteReservation(new ProcessResourceReservationId(id));
            // Only the id is known on delete; allDay is passed as false, so the map is, for
            // example, {id=42, allDay=false}.
            java.util.Map<String, Object> auditParams = buildAuditParams(id,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null);
            audit(started, true, AuditTypes.AUDIT_DELETE_PROCESS_RESERVATION, auditParams);
        } catch (Exception e) {
            java.util.Map<String, Object> auditParams = buildAuditParamsWithException(id,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    e);
            // A failed delete is audited, and the exception is rethrown, so the caller still sees
            // the failure.
            audit(started, false, AuditTypes.AUDIT_DELETE_PROCESS_RESERVATION, auditParams);
            throw e;
        }
    }

    @Override
    public long countReservationsByResourceAndPeriod(long calendarResourceId, LocalDateTime startDateTimeUtc, LocalDateTime endDateTimeUtc) {
        // Read-only and forwarded unaudited, with raw LocalDateTime bounds rather than a Period.
        return service.countReservationsByResourceAndPeriod(new CalendarResourceId(calendarResourceId), startDateTimeUtc, endDateTimeUtc);
    }

    /**
     * The stop time is taken now, after the delegate call has returned or failed. The username
     * falls back to the value SessionUtils gives when no user is logged in.
     */
    private void audit(Date started, boolean success, AuditTypes type, java.util.Map<String, Object> params) {
        ManualAuditBuilder.getInstance()
                .type(type)
                .username(SessionUtils.getLoggedUserNameOrUnknown())
                .started(started)
                .stopped(new Date())
                .success(success)
                .params(params)
                .build()
                .log();
    }

    /**
     * LinkedHashMap keeps keys in insertion order for the audit record. Null arguments are left
     * out, all values are strings, and dates are formatted by the converter according to allDay.
     */
    private java.util.Map<String, Object> buildAuditParams(Long id,
                                                           String processId,
                                                           Long calendarResourceId,
                                                           boolean allDay,
                                                           LocalDateTime startDateTimeUtc,
                                                           LocalDateTime endDateTimeUtc,
                                                           String nameTemplate) {
        java.util.Map<String, Object> params = new LinkedHashMap<>();
        if (id != null) {
            params.put("id", id.toString());
        }
        if (processId != null) {
            params.put("processId", processId);
        }
        if (calendarResourceId != null) {
            params.put("calendarResourceId", calendarResourceId.toString());
        }
        // Always present, because allDay is a primitive with no null case.
        params.put("allDay", allDay ? "true" : "false");
        if (startDateTimeUtc != null) {
            params.put("startDateTimeUtc", calendarDateConverter.formatDate(startDateTimeUtc, allDay));
        }
        if (endDateTimeUtc != null) {
            params.put("endDateTimeUtc", calendarDateConverter.formatDate(endDateTimeUtc, allDay));
        }
        if (nameTemplate != null) {
            params.put("nameTemplate", nameTemplate);
        }
        return params;
    }

    private java.util.Map<String, Object> buildAuditParamsWithException(Long id,
                                                                        String processId,
                                                                        Long calendarResourceId,
                                                                        boolean allDay,
                                                                        LocalDateTime startDateTimeUtc,
                                                                        LocalDateTime endDateTimeUtc,
                                                                        String nameTemplate,
                                                                        Exception exception) {
        java.util.Map<String, Object> params = buildAuditParams(id, processId, calendarResourceId, allDay, startDateTimeUtc, endDateTimeUtc, nameTemplate);
        // getMessage may be null; the key is then stored with a null value.
        params.put("ERROR_MESSAGE", exception.getMessage());
        return params;
    }

}
