/*
 * Maps one stored reservation that ties a workflow process to a calendar resource for a time span,
 * kept in table pm_process_cal_res_reservation. New ids come from the sequence generator declared
 * on the class. Both associations load eagerly, so reading a reservation also loads its process
 * and its resource. The Lombok builder is how the persistence mapper creates instances.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.workflow.process.ProcessEntity;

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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@Table(name = "pm_process_cal_res_reservation")
@SequenceGenerator(name = "pm_process_cal_res_rsrv_id_seq", sequenceName = "pm_process_cal_res_rsrv_id_seq")
public class ProcessResourceReservationEntity {

    /**
     * Stays null until the row is persisted; the value then comes from the class-level sequence
     * generator.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_process_cal_res_rsrv_id_seq")
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "process_id", nullable = false)
    private ProcessEntity process;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "resource_id", nullable = false)
    private CalendarResourceEntity calendarResource;

    /**
     * Primitive boolean, so the builder and no-arg constructor default it to false.
     */
    @Column(name = "all_day", nullable = false)
    private boolean allDay;

    /**
     * Stored as a LocalDateTime without a zone, so callers must supply values already converted to
     * UTC, as the column name requires.
     */
    @Column(name = "start_datetime_utc", nullable = false)
    private LocalDateTime startDateTimeUTC;

    @Column(name = "end_datetime_utc", nullable = false)
    private LocalDateTime endDateTimeUTC;

    /**
     * The only nullable column; null means the reservation has no name template.
     */
    @Column(name = "name_template")
    private String nameTemplate;

}
