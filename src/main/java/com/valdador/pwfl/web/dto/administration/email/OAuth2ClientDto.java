/*
 * Carries an OAuth2 client configuration between the entity and the web layer. The entity
 * constructor flattens the client, and the no-argument constructor with setters lets the DTO be
 * filled field by field for OAuth2ClientMapper.
 */
package com.valdador.pwfl.web.dto.administration.email;

import com.valdador.pwfl.administration.email.oauth.client.OAuth2AuthenticationMethod;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class OAuth2ClientDto {
    private Long id;
    private String name;
    private OAuth2AuthenticationMethod authenticationMethod;
    private String clientId;
    private String clientSecret;
    private String scope;
    private String authorizationUrl;
    private String tokenUrl;
    private String redirectUrl;
    private boolean pkce;
    private List<String> allowedGroups;
    private List<OAuth2ConnectionDto> connections;

    public OAuth2ClientDto(OAuth2Client oAuth2Client) {
        id = oAuth2Client.getId();
        name = oAuth2Client.getName();
        clientId = oAuth2Client.getClientId();
        // The DTO holds the decrypted secret, while the mapper passes this field back into the
        // entity builder's encryptedClientSecret.
        clientSecret = oAuth2Client.getDecryptedClientSecret();
        scope = oAuth2Client.getScope();
        authorizationUrl = oAuth2Client.getAuthorizationUrl();
        tokenUrl = oAuth2Client.getTokenUrl();
        redirectUrl = oAuth2Client.getRedirectUrl();
        authenticationMethod = oAuth2Client.getAuthenticationMethod();
        pkce = oAuth2Client.isPkce();
        allowedGroups = oAuth2Client.getAllowedGroupsList();

        // Starts empty so connections is never null. When the entity has connections, each one is
        // wrapped in an OAuth2ConnectionDto in stream order; otherwise the list stays empty.
        List<OAuth2ConnectionDto> oAuth2ConnectionDtos = new LinkedList<>();

        if (oAuth2Client.getConnections() != null) {
            oAuth2ConnectionDtos = oAuth2Client.getConnections().stream()
                    .map(OAuth2ConnectionDto::new)
                    .collect(Collectors.toList());
        }

        connections = oAuth2ConnectionDtos;
    }
}
