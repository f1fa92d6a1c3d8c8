/*
 * JPA entity in table pm_st_email_notif that holds an email address to notify for a scheduled
 * task. Many rows can point at one task through the task_id foreign key, and ids come from
 * pm_st_email_notif_seq. Lombok supplies a builder, accessors and constructors.
 */
package com.valdador.pwfl.administration.scheduledtask.email;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_st_email_notif")
@SequenceGenerator(name="pm_st_email_notif_seq", sequenceName="pm_st_email_notif_seq")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ScheduledTaskEmailNotification {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_st_email_notif_seq")
    private Long id;

    /**
     * Owning side of the link; the task_id column is written from this reference.
     */
    @ManyToOne
    @JoinColumn(name = "task_id")
    private ScheduledTasksTable task;

    @Column
    private String email;

}
