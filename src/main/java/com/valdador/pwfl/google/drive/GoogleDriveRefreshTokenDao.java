package com.valdador.pwfl.google.drive;

import com.valdador.pwfl.support.EditableDao;

/**
 * Stored Google OAuth2 refresh tokens, looked up by the field googleApiAuthId.
 */
public interface GoogleDriveRefreshTokenDao extends EditableDao<GoogleDriveRefreshToken, Long> {
}
