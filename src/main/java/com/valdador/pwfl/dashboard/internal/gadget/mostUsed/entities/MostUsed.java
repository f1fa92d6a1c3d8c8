/*
 * Persistent per-user usage counter: one row per user, action type and optional parameter, holding
 * the number of matching audits, with a unique constraint declared over userid, type and param.
 * The scheduled collector builds these rows through the Lombok builder after wiping the table.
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
@Table(name = "pm_most_used", uniqueConstraints = {
        @UniqueConstraint(name = "UNIQUE_MOST_USED", columnNames = {"userid", "type", "param"})
})
@SequenceGenerator(name = "pm_most_used_id_seq",
        sequenceName = "pm_most_used_id_seq")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MostUsed {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_most_used_id_seq")
    private Long id;

    private String userId;

    // Stored by constant name, so renaming a MostUsedType constant orphans existing rows.
    @Enumerated(EnumType.STRING)
    private MostUsedType type;

    // Null for types the converter maps without a parameter.
    private String param;

    private Long count;
}
