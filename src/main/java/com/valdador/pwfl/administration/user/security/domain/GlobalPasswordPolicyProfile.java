/*
 * Holds a system-wide password policy setting in pm_globalpasswordpolicyprofile, which may point
 * at a stored UserPasswordPolicyProfile or at a built-in DefaultPasswordPolicyProfile. Both
 * columns are nullable, and nothing in this class requires one or the other to be filled. Lombok's
 * Data also generates equals, hashCode and toString over all fields, including the eagerly loaded
 * profile.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "pm_globalpasswordpolicyprofile")
@SequenceGenerator(name = "pm_globpswdprof_seq", sequenceName = "pm_globpswdprof_seq")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class GlobalPasswordPolicyProfile {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_globpswdprof_seq")
    private Long id;

    /**
     * Eagerly fetched, and this side owns the userprofileid column. The profile's globalProfile
     * set is the inverse mapping back to these rows.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "userprofileid")
    private UserPasswordPolicyProfile userProfile;

    /**
     * Persisted as the enum constant's name, not its ordinal.
     */
    @Enumerated(EnumType.STRING)
    private DefaultPasswordPolicyProfile defaultProfile;
}
