/*
 * Defines a named password and login policy in pm_userpasswordpolicyprofile: length limits,
 * character rules, password expiry, history depth, lockout after failed logins, MFA and a
 * dictionary check. Assignment rows, global-setting rows and translation entities all refer back
 * to a profile, and each is mapped here as a lazy inverse collection. Unlike the other entities
 * here, it declares its sequence generator on the id field.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_userpasswordpolicyprofile")
@NoArgsConstructor
@Getter
@Setter
public class UserPasswordPolicyProfile {

    /**
     * Used by both the generator and the sequence-generator annotations, so both name the same
     * sequence.
     */
    private static final String SEQ = "pm_usrpswdpolicyprof_seq";

    /**
     * Public names for the translations association and the profilekey column, for code that
     * builds joins or queries against this entity.
     */
    public static final String JOIN_TRANSLATIONS = "translations";
    public static final String NAME_COLUMN_NAME = "profilekey";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    @Column(nullable = false)
    private String profileKey;

    /**
     * Nullable, unlike the length limits and character rules below.
     */
    private Long changePasswordTime; // time after which the password has to be changed
    @Column(nullable = false)
    private Long minPasswordLength;
    @Column(nullable = false)
    private Long maxPasswordLength;
    @Column(nullable = false)
    private Boolean requireVariableLetterSize;
    @Column(nullable = false)
    private Boolean requireNumbers;
    @Column(nullable = false)
    private Boolean requireSpecialCharacters;
    /**
     * Column name numRememberedPasswords. Like changePasswordTime, blockAfterLoginAttempts and
     * unblockAfter, it may be null.
     */
    @Column(name = "numRememberedPasswords")
    private Long numberOfRememberedBackPasswords;

    private Long blockAfterLoginAttempts;   // after how many wrong login attempts user is blocked
    private Long unblockAfter;   // time after which user is unblocked

    @Column(nullable = false)
    private Boolean sendUnblockingEmail;
    @Column(nullable = false)
    private Long priority;
    @Column(nullable = false)
    private Boolean forcePassChange;
    /**
     * The true initializer applies to objects made with the no-args constructor; rows loaded from
     * the database take the stored value.
     */
    @Column(nullable = false)
    private Boolean allowUniversalPasswordLogin = true;
    /**
     * A primitive boolean, so a new object starts at false rather than null, unlike the Boolean
     * flags above.
     */
    @Column(nullable = false)
    private boolean checkPasswordAgainstDictionary;
    @Column(nullable = false, name = "requiremfa")
    private boolean requireMFA;

    /**
     * CascadeType.ALL passes persist, merge and remove on to the assignment rows, so deleting a
     * profile also deletes the assignments pointing at it. The same holds for globalProfile below.
     */
    @OneToMany(mappedBy = "userProfile", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Set<UserPasswordPolicyProfileAssignment> assignedGroups;

    @OneToMany(mappedBy = "userProfile", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Set<GlobalPasswordPolicyProfile> globalProfile;

    /**
     * Only removal cascades to translations, so new translations must be persisted separately.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "translatedEntity", cascade = CascadeType.REMOVE)
    private List<UserPasswordPolicyProfileTranslation> translations;
}
