/*
 * JPA entity in table pm_scheduled_tasks_executions that records one planned run of a scheduled
 * task. It stores the task id and the planned time, with an id drawn from its own sequence. Lombok
 * generates accessors and both the no-argument and all-arguments constructors.
 */
package com.valdador.pwfl.administration.scheduledtask.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_scheduled_tasks_executions")
@SequenceGenerator(name = "pm_scheduled_tasks_executions_id_seq", sequenceName = "pm_scheduled_tasks_executions_id_seq")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ScheduledTaskExecutionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_scheduled_tasks_executions_id_seq")
    private Long id;

    @Column(name = "scheduled_task_id", nullable = false)
    private Long scheduledTaskId;

    /**
     * LocalDateTime carries no zone, so the stored value is interpreted only through the column's
     * UTC naming.
     */
    @Column(name = "planned_execution_time_utc", nullable = false)
    private LocalDateTime plannedExecutionTimeUtc;

    /**
     * Leaves id null so the sequence supplies it on persist, unlike the Lombok all-arguments
     * constructor.
     */
    public ScheduledTaskExecutionEntity(Long scheduledTaskId, LocalDateTime plannedExecutionTimeUtc) {
        this.scheduledTaskId = scheduledTaskId;
        this.plannedExecutionTimeUtc = plannedExecutionTimeUtc;
    }
}
