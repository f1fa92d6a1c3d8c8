/*
 * Stores one link between a user password policy profile and a user group as a row in
 * pm_userpswdprofileassign. Lombok supplies the accessors, a builder and both constructors for JPA
 * and callers.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.UserGroup;

import jakarta.persistence.Entity;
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

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "pm_userpswdprofileassign")
@SequenceGenerator(name = "pm_userpswdprofileassign_seq", sequenceName = "pm_userpswdprofileassign_seq")
public class UserPasswordPolicyProfileAssignment {

    /**
     * Primary key drawn from the pm_userpswdprofileassign_seq sequence declared on the class.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_userpswdprofileassign_seq")
    private Long id;

    /**
     * Both references load eagerly with the row and are required, because the join columns reject
     * nulls.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "userprofileid", nullable = false)
    private UserPasswordPolicyProfile userProfile;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "groupid", nullable = false)
    private UserGroup group;
}
