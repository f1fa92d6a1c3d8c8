/*
 * Persistent Google API configuration whose two secrets are encrypted on the way in by the custom
 * builder steps and decrypted on the way out by the getDecrypted methods. Lombok accessors are off
 * for both secret fields, so the builder and the all-arguments constructor are the only ways to
 * set them. Null or empty secrets pass through both directions unchanged, and cipher failures are
 * rethrown as DecryptingException or EncryptingException with the cause kept.
 */
package com.valdador.pwfl.administration.authentication.googleApi;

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
 * A Google API configuration: a workspace service account (the fields of its JSON key) or an OAuth
 * client, and the shared drive used. The private key and client secret are stored encrypted. One
 * configuration is the default, one is active.
 */
@Entity
@Table(name = "pm_google_api_auth")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder(builderClassName = "Builder")
public class GoogleApiAuthentication {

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
    private GoogleApiAuthenticationMethod authenticationMethod;

    /**
     * Boxed, so it may be null. The default lookup matches only true, so null and false both mean
     * the row is not the default.
     */
    @Column(name = "is_default")
    private Boolean defaultConfiguration;

    /**
     * Primitive, so a row built without it is inactive.
     */
    @Column(name = "active")
    private boolean active;

    /**
     * The fields from here to universeDomain each hold one field of a service account key.
     */
    @Column(name = "type")
    private String type;

    @Column(name = "project_id")
    private String projectId;

    @Column(name = "private_key_id")
    private String privateKeyId;

    /**
     * Holds ciphertext only. Write it through encryptedPrivateKey and read it through
     * getDecryptedPrivateKey.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Column(name = "private_key", length = 8192)
    private String privateKey;

    @Column(name = "client_email")
    private String clientEmail;

    @Column(name = "client_id")
    private String clientId;

    @Column(name = "auth_uri", length = 1024)
    private String authUri;

    @Column(name = "token_uri", length = 1024)
    private String tokenUri;

    @Column(name = "auth_provider_x509_cert_url", length = 1024)
    private String authProviderX509CertUrl;

    @Column(name = "client_x509_cert_url", length = 1024)
    private String clientX509CertUrl;

    @Column(name = "universe_domain")
    private String universeDomain;

    @Column(name = "drive_id")
    private String driveId;

    /**
     * Holds ciphertext only. Write it through encryptedClientSecret and read it through
     * getDecryptedClientSecret.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Column(name = "client_secret", length = 2048)
    private String clientSecret;

    /**
     * Decrypts again on every call; nothing is cached.
     */
    public String getDecryptedPrivateKey() {
        return decrypt(privateKey);
    }

    public String getDecryptedClientSecret() {
        return decrypt(clientSecret);
    }

    /**
     * Null or empty values return as is. Any exception from the cipher, checked or not, becomes
     * DecryptingException.
     */
    private static String decrypt(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        try {
            return TextCipher.decrypt(value);
        } catch (Exception e) {
            throw new DecryptingException("Failed to decrypt", e);
        }
    }

    /**
     * Mirrors decrypt: null or empty values skip the cipher, and failures become
     * EncryptingException.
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
     * Adds encrypting steps to the Lombok builder.
     */
    public static class Builder {
        /**
         * Lombok adds its generated setters to this class and also creates privateKey(String),
         * which stores text as given. Plain keys must come through here.
         */
        public Builder encryptedPrivateKey(String key) {
            this.privateKey = encrypt(key);
            return this;
        }

        /**
         * Same rule as encryptedPrivateKey, applied to the client secret.
         */
        public Builder encryptedClientSecret(String secret) {
            this.clientSecret = encrypt(secret);
            return this;
        }
    }
}
