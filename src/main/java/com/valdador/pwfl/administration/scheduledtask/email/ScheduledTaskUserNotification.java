/*
 * JPA entity in table pm_st_user_notif that links a user to a scheduled task for notification.
 * Each row references one task through task_id and one user through user_id, so a task can have
 * many notified users. Ids come from pm_st_user_notif_seq, and Lombok supplies a builder,
 * accessors and constructors.
 */
package com.valdador.pwfl.administration.scheduledtask.email;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.user.User;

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
@Table(name = "pm_st_user_notif")
@SequenceGenerator(name="pm_st_user_notif_seq", sequenceName="pm_st_user_notif_seq")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ScheduledTaskUserNotification {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_st_user_notif_seq")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "task_id")
    private ScheduledTasksTable task;

    /**
     * Many rows may reference the same user, one per task they are linked to.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;


}
