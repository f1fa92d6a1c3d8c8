/*
 * JPA entity in pm_oauth2_connection for one mailbox, identified by its e-mail address, belonging
 * to an OAuth2 client.
 */
package com.valdador.pwfl.administration.email.oauth.connection;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A mailbox (by its address) authorized through an OAuth2 client.
 */
@Entity
@Table(name = "pm_oauth2_connection")
@SequenceGenerator(name = "pm_oauth2_connection_id_seq", sequenceName = "pm_oauth2_connection_id_seq")
@Getter
@Setter
@NoArgsConstructor
public class OAuth2Connection {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_oauth2_connection_id_seq")
    private Long id;

    /**
     * A plain id column, not an association. OAuth2Client.connections reads this column and never
     * writes it, so it must be set here for the connection to appear under its client.
     */
    @Column(name = "clientid", nullable = false)
    private Long clientId;

    @Column(name = "email", nullable = false)
    private String email;
}
