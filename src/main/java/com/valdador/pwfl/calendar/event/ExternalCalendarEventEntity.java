package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.calendar.external.ExternalCalendarEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/*
Database model,

timeZone == null means then event was created in local time ex: 2023-05-01T08:00:00+02:00 or 2023-05-01T06:00:00 and timeZone will be null
        we can assume that server and user (creating event) time zone is the same -> LocalDateTime
timeZone == "Z"/UTC/GMT means that event was created in UTC time ex: 2023-05-01T06:00:00Z -> OffsetDateTime
        and we can parse it (without timeZone) -> OffsetDateTime.parse("2023-05-01T06:00:00Z") (we have to remember to convert it to user time zone) -> 2023-05-01T08:00:00+02:00
timeZone == ZonedDateTime code means that event was created in external time ex: 2023-05-01T08:00:00(local time)+00:00(event time zone) timeZone = "00:00" (server time zone is +02:00)
        we can get corresponding time in local time for example by LocalDateTime.parse("2023-05-01T08:00:00") + ZonedDateTime.of(localDateTime, ZoneId.of("00:00")).toOffsetDateTime() + ZonedDateTime.now().getOffset()
 */
@Entity
@SequenceGenerator(name="pm_external_cal_events_id_seq", sequenceName="pm_external_cal_events_id_seq")
@Table(name = "pm_external_calendar_events")
@Getter
@Setter
@NoArgsConstructor()
@AllArgsConstructor
@Builder
public class ExternalCalendarEventEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_external_cal_events_id_seq")
    private Long id;

    private String name;

    @Column(length = 4000)
    private String description;
    /**
     * Required; fetched eagerly, so every event returned by the interval query also loads its
     * calendar.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_id", nullable = false)
    private ExternalCalendarEntity calendar;

    /**
     * Holds UTC only for timed events with a non-null timeZone; with a null timeZone it holds
     * local wall time, and all-day events keep midnight of the day.
     */
    @Column(name = "start_datetime_utc", nullable = false)
    private LocalDateTime startDateTimeUTC;

    @Column(name = "end_datetime_utc", nullable = false)
    private LocalDateTime endDateTimeUTC;

    /**
     * All-day events are matched by date at midnight, whatever their timeZone.
     */
    @Column(name = "all_day", nullable = false)
    private boolean allDay = false;

    @Column(name = "time_zone")
    private String timeZone;

    /**
     * Non-null marks the event as recurring; its end is then never compared with a range start.
     */
    @Column(name = "recurrence_pattern")
    private String recurrencePattern;

}
