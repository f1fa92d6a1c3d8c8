/*
 * JPA entity for a named mailbox configuration in pm_email_configuration, optionally linked to the
 * OAuth2Connection that authorizes it.
 */
package com.valdador.pwfl.administration.email.configuration;

import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A mailbox configuration, authorized through an OAuth2 connection when it has one.
 */
@Entity
@Table(name = "pm_email_configuration")
@SequenceGenerator(name = "pm_email_configuration_id_seq", sequenceName = "pm_email_configuration_id_seq")
@Getter
@Setter
@NoArgsConstructor
public class EmailConfiguration {

    /**
     * The id comes from the pm_email_configuration_id_seq sequence through the named generator.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_email_configuration_id_seq")
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * The join column is nullable by default, so a configuration may have no OAuth2 connection.
     */
    @ManyToOne
    @JoinColumn(name = "oauth2connectionid")
    private OAuth2Connection oauth2Connection;
}
