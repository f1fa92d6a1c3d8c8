/*
 * Service contract for GoogleApiAuthentication: generic editing plus a lookup of the configuration
 * marked default.
 */
package com.valdador.pwfl.administration.authentication.googleApi;

import com.valdador.pwfl.support.EditableService;

import java.util.Optional;

public interface GoogleApiAuthenticationService extends EditableService<GoogleApiAuthentication, String> {

    /**
     * The configuration marked as default, if any.
     */
    Optional<GoogleApiAuthentication> findDefaultConfiguration(String... joins);
}
