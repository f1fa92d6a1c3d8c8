/*
 * Copies an OAuth2 mailbox connection into a DTO of id, client id and email for the web side.
 */
package com.valdador.pwfl.web.dto.administration.email;

import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A mailbox authorized through an OAuth2 client, as listed in {@link OAuth2ClientDto#getConnections()}.
 */
@Getter
@Setter
@NoArgsConstructor
public class OAuth2ConnectionDto {
    private Long id;
    private Long clientId;
    private String email;

    /**
     * Reads the three values once; later changes to the connection do not reach this DTO.
     */
    public OAuth2ConnectionDto(OAuth2Connection oAuth2Connection) {
        id = oAuth2Connection.getId();
        clientId = oAuth2Connection.getClientId();
        email = oAuth2Connection.getEmail();
    }
}
