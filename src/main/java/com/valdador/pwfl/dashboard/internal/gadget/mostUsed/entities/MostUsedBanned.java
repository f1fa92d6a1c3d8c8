/*
 * Persistent record keyed like MostUsed by user, action type and parameter but carrying no count,
 * with its own sequence and a unique constraint over userid, type and param. Lombok supplies
 * accessors, both constructors and a builder.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.enums.MostUsedType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_most_used_banned", uniqueConstraints = {
        @UniqueConstraint(name = "UNIQUE_MOST_USED_BANNED", columnNames = {"userid", "type", "param"})
})
@SequenceGenerator(name = "pm_most_used_banned_id_seq",
        sequenceName = "pm_most_used_banned_id_seq")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MostUsedBanned {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_most_used_banned_id_seq")
    private Long id;

    private String userId;

    // Persisted as the enum constant name, so the column holds text such as OPEN_ARCHIVE rather
    // than an ordinal.
    @Enumerated(EnumType.STRING)
    private MostUsedType type;

    private String param;
}
