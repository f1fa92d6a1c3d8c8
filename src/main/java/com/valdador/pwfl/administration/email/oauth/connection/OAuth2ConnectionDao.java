/*
 * Persistence access for OAuth2Connection entities, with a lookup scoped to one client and a
 * connection name.
 */
package com.valdador.pwfl.administration.email.oauth.connection;

import com.valdador.pwfl.support.EditableDao;
import java.util.Optional;

public interface OAuth2ConnectionDao extends EditableDao<OAuth2Connection, Long> {

    Optional<OAuth2Connection> findByClientIdAndConnectionName(Long clientId, String connectionName);
}
