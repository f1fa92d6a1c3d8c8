/*
 * Carries a Google API authentication configuration between the web layer and the
 * GoogleApiAuthentication entity, field for field. The constructor copies from an entity, and
 * toEntity builds a new entity through its builder. Lombok adds getters, setters, a builder and
 * no-argument and all-argument constructors. The private key and client secret are read from the
 * entity in decrypted form. They are handed back through the builder's encryptedPrivateKey and
 * encryptedClientSecret setters as they stand.
 */
package com.valdador.pwfl.web.dto.administration.authentication.googleApi;

import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthentication;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationMethod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
@Builder(builderClassName = "Builder")
@AllArgsConstructor
public class GoogleApiAuthenticationDto {

    private String id;
    private String name;
    private GoogleApiAuthenticationMethod authenticationMethod;
    /**
     * Boolean rather than boolean, so the value may be null when it is absent.
     */
    private Boolean defaultConfiguration;
    private String type;
    private String projectId;
    private String privateKeyId;
    private String privateKey;
    private String clientEmail;
    private String clientId;
    private String authUri;
    private String tokenUri;
    private String authProviderX509CertUrl;
    private String clientX509CertUrl;
    private String universeDomain;
    private String driveId;
    private String clientSecret;

    /**
     * Copies every field from the entity, including the id, so the result reflects the entity's
     * current state.
     */
    public GoogleApiAuthenticationDto(GoogleApiAuthentication authentication) {
        this.id = authentication.getId();
        this.name = authentication.getName();
        this.authenticationMethod = authentication.getAuthenticationMethod();
        this.defaultConfiguration = authentication.getDefaultConfiguration();
        this.type = authentication.getType();
        this.projectId = authentication.getProjectId();
        this.privateKeyId = authentication.getPrivateKeyId();
        // The decrypted private key is stored, so privateKey holds the key's plain form.
        this.privateKey = authentication.getDecryptedPrivateKey();
        this.clientEmail = authentication.getClientEmail();
        this.clientId = authentication.getClientId();
        this.authUri = authentication.getAuthUri();
        this.tokenUri = authentication.getTokenUri();
        this.authProviderX509CertUrl = authentication.getAuthProviderX509CertUrl();
        this.clientX509CertUrl = authentication.getClientX509CertUrl();
        this.universeDomain = authentication.getUniverseDomain();
        this.driveId = authentication.getDriveId();
        // As with the private key, the client secret is taken in decrypted form.
        this.clientSecret = authentication.getDecryptedClientSecret();
    }

    /**
     * Builds a new entity from the current field values. It sets the id as well, so a null id is
     * passed through as null.
     */
    public GoogleApiAuthentication toEntity(){
        return GoogleApiAuthentication.builder()
                .id(id)
                .name(name)
                .authenticationMethod(authenticationMethod)
                .defaultConfiguration(defaultConfiguration)
                .type(type)
                .projectId(projectId)
                .privateKeyId(privateKeyId)
                .encryptedPrivateKey(privateKey)
                .clientEmail(clientEmail)
                .clientId(clientId)
                .authUri(authUri)
                .tokenUri(tokenUri)
                .authProviderX509CertUrl(authProviderX509CertUrl)
                .clientX509CertUrl(clientX509CertUrl)
                .universeDomain(universeDomain)
                .driveId(driveId)
                .encryptedClientSecret(clientSecret)
                .build();
    }
}
