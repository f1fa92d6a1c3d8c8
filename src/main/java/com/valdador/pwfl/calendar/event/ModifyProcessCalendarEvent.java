package com.valdador.pwfl.calendar.event;

import java.util.Map;

/**
 * Akcja edycji eventu kalendarza procesu
 * @param processId - flowId
 * @param activityId - id aktywności, wykonywane gdy modyfikujemy event dla aktywności procesu
 * @param allDay - czy event jest całodniowy
 * @param startDateTime - event start time w local time zone ex: 2023-05-18T08:00:00+02:00
 * @param endDateTime - event end time w local time zone ex: 2023-05-18T10:00:00+02:00
 * @param context - dane kontekstu
 * @param actionName - nazwa akcji ex: Cancel, Inactivate, itd.
 * @param ignoreValidators - czy ominąć walidatory
 */
public record ModifyProcessCalendarEvent(String processId,
                                         String activityId,
                                         boolean allDay,
                                         String startDateTime,
                                         String endDateTime,
                                         Map<String, Object> context,
                                         String actionName,
                                         boolean ignoreValidators) {


}
