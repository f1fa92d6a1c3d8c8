/*
 * Remembers a user's earlier password in pm_userpasswordhistory, one row per stored password
 * together with the time it was recorded. Lombok's RequiredArgsConstructor takes user, password
 * and created, the three NonNull fields, in that order, and throws NullPointerException if any of
 * them is null. The no-args constructor is kept for JPA.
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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_userpasswordhistory")
@SequenceGenerator(name = "pm_userpasswordhistory_seq", sequenceName = "pm_userpasswordhistory_seq")
@NoArgsConstructor
@RequiredArgsConstructor
@Getter
@Setter
public class UserPasswordHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_userpasswordhistory_seq")
    private Long id;

    /**
     * Many rows can belong to one user. The user is loaded eagerly, and the generated setter
     * rejects null.
     */
    @NonNull
    @JoinColumn(name = "userid", nullable = false)
    @ManyToOne(fetch = FetchType.EAGER)
    private User user;

    /**
     * Mapped to the column rememberedpassword, so JPQL refers to it as password while native SQL
     * must use the column name.
     */
    @NonNull
    @Column(name = "rememberedpassword", nullable = false)
    private String password;

    /**
     * Required twice over: by Lombok's null check in the constructor and setter, and by the
     * non-null column.
     */
    @NonNull
    @Column(nullable = false)
    private Date created;

}
