/*
 * Maps one read record to pm_system_message_read_history. It holds a required link to the message,
 * the reader as a plain name rather than a User reference, and an optional read time.
 */
package com.valdador.pwfl.administration.systemMessage;

import java.util.Date;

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

/**
 * That a user has read a system message, and when.
 */
@Entity
@Table(name = "pm_system_message_read_history")
@SequenceGenerator(name = "pm_system_message_read_history_id_seq", sequenceName = "pm_system_message_read_history_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemMessageReadHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_system_message_read_history_id_seq")
    private Long id;

    /**
     * Required on every record; as a ManyToOne it loads the message eagerly by default.
     */
    @ManyToOne
    @JoinColumn(name = "messageid", nullable = false)
    private SystemMessage systemMessage;

    /**
     * Plain text, so records are matched by name and are not tied to a User row.
     */
    @Column(name = "username", nullable = false)
    private String userName;

    @Column(name = "readdate")
    private Date readDate;
}
