/*
 * Turns an OAuth2ClientDto back into an OAuth2Client entity. Every text field goes through the
 * null-safe commons-lang3 trim, so null stays null and "  x " becomes "x".
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.web.dto.administration.email.OAuth2ClientDto;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class OAuth2ClientMapper {

    /**
     * Copies the id, the scalar fields and the allowed groups; the DTO's connections are not
     * carried over. The DTO's secret goes into the builder's encryptedClientSecret, trimmed like
     * the other text fields.
     */
    public OAuth2Client toEntity(OAuth2ClientDto oAuth2ClientDto) {
        OAuth2Client oAuth2Client = OAuth2Client.builder()
                .id(oAuth2ClientDto.getId())
                .name(StringUtils.trim(oAuth2ClientDto.getName()))
                .authenticationMethod(oAuth2ClientDto.getAuthenticationMethod())
                .clientId(StringUtils.trim(oAuth2ClientDto.getClientId()))
                .encryptedClientSecret(StringUtils.trim(oAuth2ClientDto.getClientSecret()))
                .scope(StringUtils.trim(oAuth2ClientDto.getScope()))
                .authorizationUrl(StringUtils.trim(oAuth2ClientDto.getAuthorizationUrl()))
                .tokenUrl(StringUtils.trim(oAuth2ClientDto.getTokenUrl()))
                .redirectUrl(StringUtils.trim(oAuth2ClientDto.getRedirectUrl()))
                .pkce(oAuth2ClientDto.isPkce())
                .build();
        // Allowed groups are applied through the setter after build, since the builder call sets
        // no groups.
        oAuth2Client.setAllowedGroupsList(oAuth2ClientDto.getAllowedGroups());
        return oAuth2Client;
    }

}
