/*
 * Persistent basic-authentication credential set. The key is a String that the caller assigns
 * rather than one that is generated.
 */
package com.valdador.pwfl.administration.authentication.basic;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * HTTP basic authentication credentials kept under an id given by the administrator.
 */
@Entity
@Table(name = "pm_basic_auth_config")
@Getter
@Setter
@NoArgsConstructor
public class BasicAuthenticationConfiguration {

    /**
     * Not generated, so set it before persisting.
     */
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "username")
    private String username;

    /**
     * Stored as given; this entity applies no cipher.
     */
    @Column(name = "password", length = 2048)
    private String password;
}
