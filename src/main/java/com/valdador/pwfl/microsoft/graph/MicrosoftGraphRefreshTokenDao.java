package com.valdador.pwfl.microsoft.graph;

import com.valdador.pwfl.support.EditableDao;

/**
 * Stored Microsoft Graph OAuth2 refresh tokens, looked up by the field microsoftGraphApiAuthId.
 */
public interface MicrosoftGraphRefreshTokenDao extends EditableDao<MicrosoftGraphRefreshToken, Long> {
}
