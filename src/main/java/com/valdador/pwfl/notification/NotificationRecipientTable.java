/*
 * JPA entity for one row of pm_notificationrecipient. Each row ties a recipient entry to a
 * notification definition id and holds a type string, plus an optional value and exclusion string.
 * Lombok generates the accessors and the no-argument constructor that JPA needs.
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

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "pm_notificationrecipient")
@SequenceGenerator(
        name      = "pm_nr_id_seq",
        sequenceName = "pm_nr_id_seq")
public class NotificationRecipientTable {

    /**
     * Recipient type strings; recipientType stores them as plain text, so a row matches only on
     * exactly the same characters.
     */
    public static final String recipientUser                         = "user";
    public static final String recipientUserVariable                 = "userVariable";
    public static final String recipientGroup                        = "group";
    public static final String recipientPosition                     = "position";
    public static final String recipientParticipantHigherPosition    = "participanthigherposition";
    public static final String recipientParticipant                  = "participant";
    public static final String recipientAllParticipants              = "allparticipants";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_nr_id_seq")
    private Long id;

    @Column(name = "notificationdefid", nullable = false)
    private String notificationDefId;

    @Column(name = "recipienttype", nullable = false)
    private String recipientType;

    /**
     * Unlike the two columns above, this column and recipientExcluded may hold null.
     */
    @Column(name = "recipientval")
    private String recipientVal;

    @Column(name = "recipientexcluded")
    private String recipientExcluded;

    /**
     * Leaves id null so that the sequence assigns it when the entity is persisted.
     */
    public NotificationRecipientTable(String notificationDefId, String recipientType, String recipientVal, String recipientExcluded) {
        this.notificationDefId = notificationDefId;
        this.recipientType = recipientType;
        this.recipientVal = recipientVal;
        this.recipientExcluded = recipientExcluded;
    }
}
