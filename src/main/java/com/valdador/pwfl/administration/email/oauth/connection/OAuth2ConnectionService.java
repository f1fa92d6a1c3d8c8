/*
 * Editable service for OAuth2 connections, offering the same client-scoped lookup as the DAO.
 */
package com.valdador.pwfl.administration.email.oauth.connection;

import com.valdador.pwfl.support.EditableService;

import java.util.Optional;

public interface OAuth2ConnectionService extends EditableService<OAuth2Connection, Long> {

    Optional<OAuth2Connection> findByClientIdAndConnectionName(Long clientId, String connectionName);
}
