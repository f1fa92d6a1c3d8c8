/*
 * JPA entity for pm_notificationprocact that links a notification definition id to a process
 * definition id and, optionally, an activity definition id. Ids come from the entity's own
 * sequence. The definition id is a plain text column, with no mapped relation to the Long id of
 * NotificationDefTable.
 */
package com.valdador.pwfl.notification;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_notificationprocact")
@SequenceGenerator(name = "pm_notificationprocact_id_seq", sequenceName = "pm_notificationprocact_id_seq")
@NoArgsConstructor
@Getter
@Setter
public class NotificationProcActTable
{

    @Id
    @GeneratedValue(generator = "pm_notificationprocact_id_seq", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "notificationdefid", nullable = false)
    private String notificationDefId;

    @Column(name = "processdefid", nullable = false)
    private String processDefId;

    /**
     * Nullable, unlike the other two reference columns.
     */
    @Column(name = "activitydefid")
    private String activityDefId;

    public NotificationProcActTable(String notificationDefId, String processDefId, String activityDefId) {
        this.notificationDefId = notificationDefId;
        this.processDefId = processDefId;
        this.activityDefId = activityDefId;
    }
}
