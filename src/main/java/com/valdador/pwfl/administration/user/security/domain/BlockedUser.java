/*
 * Records that a user is blocked, as a JPA entity in the pm_blockeduser table, linking one User
 * row to the moment of blocking and to whether an administrator did it. Lombok generates the
 * getters, setters, constructors and builder.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_blockeduser")
@SequenceGenerator(name = "pm_blockeduser_seq", sequenceName = "pm_blockeduser_seq")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor
@Builder
@Getter
@Setter
public class BlockedUser {

    /**
     * Ids come from the pm_blockeduser_seq database sequence, through the generator declared on
     * the class.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_blockeduser_seq")
    private Long id;

    /**
     * One-to-one with the user, loaded eagerly along with this row; the userid join column may not
     * be null.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "userid", nullable = false)
    private User user;

    @Column(nullable = false)
    private Date blockedTime; // czas, gdy zostlo zablokowanyne

    /**
     * Builder.Default makes the builder use false when blockedByAdmin is not set; without it the
     * builder would leave the field null against a non-null column.
     */
    @Builder.Default
    @Column(nullable = false)
    private Boolean blockedByAdmin = false;

}
