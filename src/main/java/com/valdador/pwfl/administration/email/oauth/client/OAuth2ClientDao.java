/*
 * Persistence access for OAuth2Client entities, with an existence check and a lookup by client
 * name.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import com.valdador.pwfl.support.EditableDao;
import java.util.Optional;

public interface OAuth2ClientDao extends EditableDao<OAuth2Client, Long> {

    boolean existsClientWithName(String name);

    Optional<OAuth2Client> findByName(String name);
}
