/*
 * Persistence contract for GoogleApiAuthentication keyed by its String id.
 */
package com.valdador.pwfl.administration.authentication.googleApi;

import com.valdador.pwfl.support.EditableDao;

public interface GoogleApiAuthenticationDao extends EditableDao<GoogleApiAuthentication, String> {
}
