/*
 * Maps one configurable message to pm_system_message. The mapping covers the message text, a
 * display type stored by enum name, a validity window, enabled and after-login flags, and the
 * groups it targets through the pm_system_message_groups join table.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.administration.user.UserGroup;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A message shown to users between its start and finish dates while enabled; limited to the given
 * groups when it has any.
 */
@Entity
@Table(name = "pm_system_message")
@SequenceGenerator(name = "pm_system_message_id_seq", sequenceName = "pm_system_message_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemMessage {

    /**
     * Drawn from the pm_system_message_id_seq sequence, so it stays null until the message is
     * first persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_system_message_id_seq")
    private Long id;

    @Column(name = "message", length = 4000)
    private String message;

    /**
     * Stored as the constant's name, so renaming a SystemMessageType value stops existing rows
     * from loading.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "messagetype")
    private SystemMessageType messageType;

    @Column(name = "startdate")
    private Date startDate;

    @Column(name = "finishdate")
    private Date finishDate;

    @Column(name = "enabled")
    private boolean enabled;

    /** A window message shown only right after login. */
    @Column(name = "afterlogin")
    private boolean afterLogin;

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "pm_system_message_groups",
            joinColumns = @JoinColumn(name = "messageid"),
            inverseJoinColumns = @JoinColumn(name = "groupid"))
    @Builder.Default
    private Set<UserGroup> groups = new HashSet<>();
}
