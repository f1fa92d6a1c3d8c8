/*
 * Carries a Microsoft Graph API authentication configuration between the web layer and the entity.
 * One constructor copies every field out of an entity, and toEntity builds a new entity from the
 * same fields through its builder.
 */
package com.valdador.pwfl.web.dto.administration.authentication.microsoftGraphApi;

import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthentication;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationMethod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor(force = true)
@Builder(builderClassName = "Builder")
@Getter
@Setter
public class MicrosoftGraphApiAuthenticationDto {

    private String id;

    private String name;

    private MicrosoftGraphApiAuthenticationMethod authenticationMethod;

    private String userId;

    private String clientId;

    private String tenantId;

    private String clientSecret;

    /**
     * This field is boxed, so a null value passes through unchanged in both directions.
     */
    private Boolean defaultConfiguration;

    /**
     * The value is false for both the no-args constructor and the builder when it is not set,
     * since an unset boolean is false either way.
     */
    private boolean active = false;

    private String scope;

    public MicrosoftGraphApiAuthenticationDto(MicrosoftGraphApiAuthentication authentication) {
        this.id = authentication.getId();
        this.name = authentication.getName();
        this.authenticationMethod = authentication.getAuthenticationMethod();
        this.userId = authentication.getUserId();
        this.clientId = authentication.getClientId();
        this.tenantId = authentication.getTenantId();
        // The decrypted secret is copied, so this field carries the plaintext value.
        this.clientSecret = authentication.getDecryptedClientSecret();
        this.defaultConfiguration = authentication.getDefaultConfiguration();
        this.active = authentication.isActive();
        this.scope = authentication.getScope();
    }

    public MicrosoftGraphApiAuthentication toEntity() {
        // clientSecret is passed unchanged to the builder's encryptedClientSecret field.
        return MicrosoftGraphApiAuthentication.builder()
                .id(id)
                .name(name)
                .authenticationMethod(authenticationMethod)
                .userId(userId)
                .clientId(clientId)
                .tenantId(tenantId)
                .encryptedClientSecret(clientSecret)
                .defaultConfiguration(defaultConfiguration)
                .active(active)
                .scope(scope)
                .build();
    }

}
