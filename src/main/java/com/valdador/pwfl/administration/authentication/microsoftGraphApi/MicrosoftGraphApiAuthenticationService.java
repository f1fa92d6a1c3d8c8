/*
 * Service contract for MicrosoftGraphApiAuthentication: generic editing plus a lookup of the
 * configuration marked default.
 */
package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import com.valdador.pwfl.support.EditableService;

import java.util.Optional;

public interface MicrosoftGraphApiAuthenticationService extends EditableService<MicrosoftGraphApiAuthentication, String> {

    /**
     * The configuration marked as default, if any.
     */
    Optional<MicrosoftGraphApiAuthentication> findDefaultConfiguration(String... joins);
}
