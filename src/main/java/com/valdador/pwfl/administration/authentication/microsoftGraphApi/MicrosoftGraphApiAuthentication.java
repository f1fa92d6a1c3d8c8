/*
 * Persistent Microsoft Graph configuration whose client secret is encrypted by the builder step
 * encryptedClientSecret and decrypted by getDecryptedClientSecret. Lombok accessors are off for
 * that field, so the builder and the all-arguments constructor are the only ways to set it. Null
 * or empty secrets pass through unchanged, and cipher failures become DecryptingException or
 * EncryptingException.
 */
package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.configuration.exception.DecryptingException;
import com.valdador.pwfl.administration.configuration.exception.EncryptingException;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * A Microsoft Graph (Entra ID application) configuration; the client secret is stored encrypted.
 * One configuration is the default, one is active (the one the Graph client uses).
 */
@Entity
@Table(name = "pm_ms_graph_api_auth")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder(builderClassName = "Builder")
public class MicrosoftGraphApiAuthentication {

    /**
     * Not generated, so set it before persisting.
     */
    @Id
    @Column(name = "id", length = 255)
    private String id;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * Stored by constant name, so renaming a constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "authentication_method", nullable = false)
    private MicrosoftGraphApiAuthenticationMethod authenticationMethod;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "client_id")
    private String clientId;

    @Column(name = "tenant_id")
    private String tenantId;

    /**
     * Holds ciphertext only; it has no Lombok accessors.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Column(name = "client_secret", length = 2048)
    private String clientSecret;

    /**
     * Boxed, so it may be null. Only true counts for the default lookup.
     */
    @Column(name = "is_default")
    private Boolean defaultConfiguration;

    /**
     * Primitive, so a row built without it is inactive.
     */
    @Column(name = "active")
    private boolean active;

    @Column(name = "scope", length = 1024)
    private String scope;

    /**
     * Null or empty is returned as stored. Any exception from the cipher becomes
     * DecryptingException with the cause kept.
     */
    public String getDecryptedClientSecret() {
        if (StringUtils.isEmpty(clientSecret)) {
            return clientSecret;
        }
        try {
            return TextCipher.decrypt(clientSecret);
        } catch (Exception e) {
            throw new DecryptingException("Failed to decrypt", e);
        }
    }

    /**
     * Used by the builder step. Null or empty skip the cipher.
     */
    private static String encrypt(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        try {
            return TextCipher.encrypt(value);
        } catch (Exception e) {
            throw new EncryptingException("Failed to encrypt", e);
        }
    }

    /**
     * Adds an encrypting step to the Lombok builder.
     */
    public static class Builder {
        /**
         * Lombok also generates clientSecret(String), which stores text as given, so plain secrets
         * must come through here.
         */
        public Builder encryptedClientSecret(String secret) {
            this.clientSecret = encrypt(secret);
            return this;
        }
    }
}
