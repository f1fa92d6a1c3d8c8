package com.valdador.pwfl.administration.email.oauth.connection;

import java.util.Optional;

public interface OAuth2ConnectionService {

    Optional<OAuth2Connection> findByClientIdAndConnectionName(Long clientId, String connectionName);
}
