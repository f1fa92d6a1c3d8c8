/*
 * JPA entity for table pm_microsoft_graph_refresh_token; Lombok supplies a no-argument constructor
 * and getters and setters, and makes every field private.
 */
package com.valdador.pwfl.microsoft.graph;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * The OAuth2 refresh token (encrypted with TextCipher) stored for one API authentication
 * configuration (microsoftGraphApiAuthId = the configuration's id).
 */
@Entity
@SequenceGenerator(name = "pm_microsoft_graph_refresh_token_id_seq", sequenceName = "pm_microsoft_graph_refresh_token_id_seq")
@Table(name = "pm_microsoft_graph_refresh_token")
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
public class MicrosoftGraphRefreshToken {

    /**
     * Generated from the pm_microsoft_graph_refresh_token_id_seq sequence declared on the class.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_microsoft_graph_refresh_token_id_seq")
    Long id;

    /**
     * Must be set before saving, since the column is declared not null.
     */
    @Column(nullable = false)
    String microsoftGraphApiAuthId;

    /**
     * The stored encrypted token text is limited to 4000 characters.
     */
    @Column(length = 4000)
    String refreshToken;
}
