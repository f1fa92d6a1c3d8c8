package com.valdador.pwfl.administration.email.oauth.client;

import java.util.Optional;

public interface OAuth2ClientService {

    void validate(OAuth2Client oAuth2Client, OAuth2Client oldOAuth2Client);

    Optional<OAuth2Client> findByName(String name);
}
