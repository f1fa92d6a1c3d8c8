/*
 * Editable service for OAuth2 clients that adds a lookup by name.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import com.valdador.pwfl.support.EditableService;

import java.util.Optional;

public interface OAuth2ClientService extends EditableService<OAuth2Client, Long> {

    Optional<OAuth2Client> findByName(String name);
}
