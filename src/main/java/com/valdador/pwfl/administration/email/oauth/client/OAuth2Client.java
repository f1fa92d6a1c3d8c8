/*
 * JPA entity for an OAuth2 client registration in pm_oauth2_client, with its connections loaded
 * through their clientid column. The secret has no plain getter or setter. The builder's
 * encryptedClientSecret encrypts it with TextCipher, and getDecryptedClientSecret decrypts it.
 * Allowed groups are reached only through a list getter and setter, which split and join the
 * single column on semicolons.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.configuration.exception.DecryptingException;
import com.valdador.pwfl.administration.configuration.exception.EncryptingException;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * An OAuth2 client (application registration) used to reach mailboxes, with the connections
 * (mailboxes) authorized through it. The client secret is stored encrypted; the groups allowed to
 * use the client are stored as one semicolon-separated column.
 */
@Entity
@Table(name = "pm_oauth2_client")
@SequenceGenerator(name = "pm_oauth2_client_id_seq", sequenceName = "pm_oauth2_client_id_seq")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder(builderClassName = "Builder")
public class OAuth2Client {

    /**
     * Used both to join and to split allowedGroups, so a group name must not contain a semicolon.
     */
    private static final String GROUP_SEPARATOR = ";";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_oauth2_client_id_seq")
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "authenticationmethod", nullable = false)
    private OAuth2AuthenticationMethod authenticationMethod;

    @Column(name = "clientid")
    private String clientId;

    /**
     * No Lombok accessors, because the column holds ciphertext. It is set through the builder or
     * the all-args constructor and read through getDecryptedClientSecret.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Column(name = "clientsecret", length = 2048)
    private String clientSecret;

    @Column(name = "scope", length = 1024)
    private String scope;

    @Column(name = "authorizationurl", length = 1024)
    private String authorizationUrl;

    @Column(name = "tokenurl", length = 1024)
    private String tokenUrl;

    @Column(name = "redirecturl", length = 1024)
    private String redirectUrl;

    @Column(name = "pkce")
    private boolean pkce;

    /**
     * No Lombok accessors; the raw column is read and written only through getAllowedGroupsList
     * and setAllowedGroupsList.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Column(name = "allowedgroups", length = 4000)
    private String allowedGroups;

    /**
     * Read-only mapping: with insertable and updatable false, saving a client never writes
     * clientid on its connections. Builder.Default keeps the empty list when the builder is not
     * given connections.
     */
    @OneToMany
    @JoinColumn(name = "clientid", referencedColumnName = "id", insertable = false, updatable = false)
    @lombok.Builder.Default
    private List<OAuth2Connection> connections = new ArrayList<>();

    public String getDecryptedClientSecret() {
        // A null or empty secret is returned as it is, without calling the cipher.
        if (StringUtils.isEmpty(clientSecret)) {
            return clientSecret;
        }
        // Any cipher failure is rethrown as the unchecked DecryptingException, with the cause
        // kept.
        try {
            return TextCipher.decrypt(clientSecret);
        } catch (Exception e) {
            throw new DecryptingException("Failed to decrypt", e);
        }
    }

    /**
     * A blank column yields a new empty list; otherwise "admins;ops" becomes [admins, ops]. The
     * result is a fresh ArrayList, so editing it changes nothing until it is passed to
     * setAllowedGroupsList.
     */
    public List<String> getAllowedGroupsList() {
        if (StringUtils.isBlank(allowedGroups)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(allowedGroups.split(GROUP_SEPARATOR)));
    }

    /**
     * A null or empty list stores null; otherwise entries are trimmed and joined, so [" admins ",
     * "ops"] is stored as "admins;ops".
     */
    public void setAllowedGroupsList(List<String> groups) {
        this.allowedGroups = groups == null || groups.isEmpty() ? null
                : groups.stream().map(StringUtils::trim).collect(Collectors.joining(GROUP_SEPARATOR));
    }

    /**
     * Mirrors the decrypt step: a null or empty secret stays as it is, and failures become
     * EncryptingException.
     */
    private static String encrypt(String secret) {
        if (StringUtils.isEmpty(secret)) {
            return secret;
        }
        try {
            return TextCipher.encrypt(secret);
        } catch (Exception e) {
            throw new EncryptingException("Failed to encrypt", e);
        }
    }

    /**
     * Adds an encrypting step to the Lombok builder.
     */
    public static class Builder {
        /**
         * Encrypts before storing, so the builder holds ciphertext; the Lombok-generated
         * clientSecret(...) would store the value unencrypted.
         */
        public Builder encryptedClientSecret(String secret) {
            this.clientSecret = encrypt(secret);
            return this;
        }
    }
}
