package com.valdador.pwfl.security.oauth;

import java.util.Optional;

/**
 * Gives the OAuth access token of the logged-in user for the SSO provider it is registered for
 * (see AuthenticatorRegistry), e.g. to call Microsoft Graph on the user's behalf.
 */
public interface OAuthTokenProvider {

    /**
     * The current access token; empty when there is none.
     */
    Optional<String> getAccessToken();

    /**
     * Obtains a new access token (after the current one was rejected); empty when it cannot.
     */
    Optional<String> refreshAccessToken();
}
