/*
 * Links a user group to one of the built-in password policy profiles, stored in
 * pm_defaultpswdprofileassign. Each row holds exactly one DefaultPasswordPolicyProfile and one
 * UserGroup, and the many-to-one mapping lets several rows point at the same group. Lombok
 * supplies the accessors, constructors and builder.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;

import jakarta.persistence.Column;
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_defaultpswdprofileassign")
@SequenceGenerator(name = "pm_defpswdprofeassign_seq", sequenceName = "pm_defpswdprofeassign_seq")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class DefaultPasswordPolicyProfileAssignment {
    /**
     * Ids come from the pm_defpswdprofeassign_seq sequence named in the class-level generator.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_defpswdprofeassign_seq")
    private Long id;

    /**
     * Stored as the enum constant's name, so renaming a constant orphans existing rows, while
     * reordering the constants does not.
     */
    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private DefaultPasswordPolicyProfile defaultProfile;

    /**
     * The group is loaded eagerly with each assignment and must be present, since the groupid
     * column is non-null.
     */
    @JoinColumn(name = "groupid", nullable = false)
    @ManyToOne(fetch = FetchType.EAGER)
    private UserGroup group;
}
