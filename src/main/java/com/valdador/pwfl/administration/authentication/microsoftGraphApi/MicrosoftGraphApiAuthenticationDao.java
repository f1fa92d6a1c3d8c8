/*
 * Persistence contract for MicrosoftGraphApiAuthentication keyed by its String id.
 */
package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import com.valdador.pwfl.support.EditableDao;

public interface MicrosoftGraphApiAuthenticationDao extends EditableDao<MicrosoftGraphApiAuthentication, String> {
}
