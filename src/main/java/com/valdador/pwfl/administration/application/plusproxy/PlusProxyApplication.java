/*
 * JPA entity for a named Plus Proxy configuration, stored in table pm_plus_proxy_app, with a URL,
 * a default flag and an API key held only in encrypted form. Lombok's accessors are switched off
 * for the key, so the stored value is reached through the methods below. getEncryptedApiKey and
 * getDecryptedApiKey read it, while setEncryptedApiKey and the builder's encryptedApiKey take a
 * plain key and store its encryption. Null or empty keys skip the cipher, and cipher failures are
 * rethrown as DecryptingException or EncryptingException.
 */
package com.valdador.pwfl.administration.application.plusproxy;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.configuration.exception.DecryptingException;
import com.valdador.pwfl.administration.configuration.exception.EncryptingException;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Builder(builderClassName = "Builder")
@Table(name = "pm_plus_proxy_app")
class PlusProxyApplication {

    /**
     * Also used by the service to cap the length of the encrypted value, matching this column
     * size.
     */
    static final int API_KEY_MAX_LENGTH = 2048;

    @Id
    private String id;

    @Column(nullable = false)
    private String name;

    @Column(name = "is_default", nullable = false)
    private boolean defaultConfiguration;

    @Column(length = 1024)
    private String url;

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Column(name = "api_key", nullable = false, length = API_KEY_MAX_LENGTH)
    private String apiKey;

    /**
     * Returns the value as stored, with no decryption.
     */
    String getEncryptedApiKey() {
        return apiKey;
    }

    String getDecryptedApiKey() {
        return decryptApiKey(apiKey);
    }

    /**
     * The argument is the plain key; what gets stored is its encryption.
     */
    void setEncryptedApiKey(String apiKey) {
        this.apiKey = encryptApiKey(apiKey);
    }

    private static String decryptApiKey(String encryptedApiKey) {
        // Null or empty values are passed through unchanged instead of being sent to the cipher.
        if (StringUtils.isEmpty(encryptedApiKey)) {
            return encryptedApiKey;
        }

        try {
            return TextCipher.decrypt(encryptedApiKey);
        } catch (Exception e) {
            throw new DecryptingException("Failed to decrypt", e);
        }
    }

    private static String encryptApiKey(String apiKey) {
        if (StringUtils.isEmpty(apiKey)) {
            return apiKey;
        }

        try {
            return TextCipher.encrypt(apiKey);
        } catch (Exception e) {
            throw new EncryptingException("Failed to encrypt", e);
        }
    }

    /**
     * Lombok fills in the rest of this builder; this method writes the same apiKey field as
     * Lombok's generated one, but encrypts the value first.
     */
    static class Builder {
        public Builder encryptedApiKey(String apiKey) {
            this.apiKey = encryptApiKey(apiKey);
            return this;
        }
    }

}
